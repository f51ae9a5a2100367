package at.letto.math;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcString;
import at.letto.math.dto.CalcErgebnisDto;
import at.letto.math.dto.VarHashDto;
import at.letto.math.einheiten.ZielEinheit;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Variables of a question with their values and target units. */
public class VarHash implements Serializable {

    private final LinkedHashMap<String, CalcErgebnis> vars = new LinkedHashMap<>();
    private final LinkedHashMap<String, ZielEinheit> zielEinheiten = new LinkedHashMap<>();

    public VarHash() { }

    /** Rebuilds the variables from the dto; a value that cannot be parsed is kept as text. */
    public VarHash(VarHashDto dto) {
        if (dto == null || dto.getVars() == null) return;
        for (Map.Entry<String, CalcErgebnisDto> e : dto.getVars().entrySet()) {
            CalcErgebnis w;
            try { w = CalcErgebnis.parse(e.getValue()); }
            catch (RuntimeException ex) { w = new CalcString(e.getValue() == null ? "" : e.getValue().getString()); }
            if (w == null) continue;
            put(e.getKey(), w, w.getZielEinheit());
        }
    }

    public boolean containsKey(String name) { return vars.containsKey(name); }

    public Set<String> keySet() { return vars.keySet(); }

    public CalcErgebnis getErgebnis(String name) { return vars.get(name); }

    public ZielEinheit getZielEinheit(String name) { return zielEinheiten.get(name); }

    /** sets the value and keeps a target unit set before */
    public void put(String name, CalcErgebnis wert) { vars.put(name, wert); }

    public void put(String name, CalcErgebnis wert, ZielEinheit ze) {
        vars.put(name, wert);
        if (ze == null) zielEinheiten.remove(name);
        else zielEinheiten.put(name, ze);
    }

    /** @param json true sends every value also as tree, false only as string */
    public VarHashDto toVarHashDto(boolean json) {
        VarHashDto dto = new VarHashDto();
        for (Map.Entry<String, CalcErgebnis> e : vars.entrySet()) {
            CalcErgebnisDto d = e.getValue().toCalcErgebnisDto(json);
            ZielEinheit ze = zielEinheiten.get(e.getKey());
            if (ze != null) d.setZielEinheit(ze.toString());
            dto.getVars().put(e.getKey(), d);
        }
        return dto;
    }

    @Override
    public String toString() { return vars.toString(); }
}
