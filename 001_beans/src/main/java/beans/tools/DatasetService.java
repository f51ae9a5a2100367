/*
 * Builds, copies and fills dataset definitions for a question: a range definition string is parsed
 * into candidate values, random values are drawn from them, and the results are kept on the
 * definition as one semicolon-separated items string. changeDataset tests a new range by
 * generating 40 items through generateDataset, which takes the mode, unit and digits from
 * ZahlenBereich and, for numeric modes, uses parseDatasetWerte with getBereich and getEBereich.
 * The items string and a cached Vector of the same items both live on the DTO; every write through
 * setItems drops the cache, and getDataset_items rebuilds it on the next read. getWert turns a
 * stored or freshly drawn item back into a typed result, which setDatasetWert and getWerte place
 * into a VarHash, while setMaximaFeld and addDeclaration rewrite Maxima text for the same dataset.
 */
package beans.tools;

import at.letto.data.dto.question.DatasetDefinitionDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.math.VarHash;
import at.letto.math.Werte;
import at.letto.math.calculate.CalcComplex;
import at.letto.math.calculate.CalcComplexEinheit;
import at.letto.math.calculate.CalcDouble;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcLong;
import at.letto.math.calculate.CalcMatrix;
import at.letto.math.calculate.CalcNumerical;
import at.letto.math.calculate.CalcPhysical;
import at.letto.math.calculate.CalcString;
import at.letto.math.calculate.CalcVector;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.complex.Complex;
import at.letto.math.einheiten.Einheit;
import at.letto.math.einheiten.EinheitenParser;
import at.letto.math.einheiten.PrintPrecision;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.tools.Cmd;

import com.mifmif.common.regex.Generex;

import java.util.Collections;
import java.util.Vector;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

/**
 * Has no fields, so one instance can serve any number of definitions; all state, including the
 * item cache, lives in the DTOs passed in.
 */
public class DatasetService {

    /**
     * Sets the values a fresh definition starts with: shared status, calculated type, uniform
     * distribution, three decimals and digits, an empty range and no items. The unit is not set
     * here, which is why changeDataset first turns a null unit into an empty string.
     */
    private void ini(DatasetDefinitionDTO ds) {
        ds.setStatus("shared");
        ds.setName("");
        ds.setType("calculated");
        ds.setDistribution("uniform");
        ds.setMinimum("");
        ds.setMaximum("");
        ds.setDecimals("3");
        ds.setItemcount(0);
        ds.setItems("");
        ds.setZahlenbereich("");
        ds.setZiffern(3);
    }


    /**
     * Leaves the range empty, so nothing is generated; the four-argument variant further down also
     * validates a range.
     */
    public DatasetDefinitionDTO newDatasetDefinitionDTO(QuestionDTO parent)
    {
        DatasetDefinitionDTO ds = new DatasetDefinitionDTO();
        ds.setParent(parent);
        ini(ds);
        return ds;
    }

    /**
     * The copy gets a fresh DTO under the given parent, so it differs from the source only in its
     * parent link, and in its id unless copyId is set.
     */
    public DatasetDefinitionDTO clone(DatasetDefinitionDTO ds, QuestionDTO parent, boolean copyId)
    {
        return copy(ds,newDatasetDefinitionDTO(parent),copyId);
    }

    /**
     * Copies the stored fields onto dest and returns dest itself. The parent and the cached item
     * Vector are not copied, so dest keeps its own.
     */
    public static DatasetDefinitionDTO copy(DatasetDefinitionDTO source, DatasetDefinitionDTO dest, boolean copyId)
    {
        dest.setStatus(source.getStatus());
        dest.setName(source.getName());
        dest.setType(source.getType());
        dest.setDistribution(source.getDistribution());
        dest.setMinimum(source.getMinimum());
        dest.setMaximum(source.getMaximum());
        dest.setDecimals(source.getDecimals());
        dest.setItemcount(source.getItemcount());
        dest.setZahlenbereich(source.getZahlenbereich());
        dest.setZiffern(source.getZiffern());
        dest.setEinheit(source.getEinheit());
        dest.setItems(source.getItems());
        if(copyId) dest.setId(source.getId());
        return dest;
    }

    public DatasetDefinitionDTO loadDatasetDefinitionDTO(QuestionDTO parent, Node n)
    {
        return null;
    }



    // Parse-Funktion für die Definition der  Zahlenbereiche
    private Vector<CalcNumerical> parseDatasetWerte(DatasetDefinitionDTO ds, DatasetDefinitionDTO.DATASETTYPE modi, String werteString,boolean winkel,int printPrec)
    {
        // Each comma-separated piece is trimmed and tested against the patterns below in this
        // order, and the first match decides what it adds; a range piece adds many values at once.
        // A number format error makes one piece add nothing, but a piece that matches no pattern,
        // or an E or D series with an unknown size, makes the whole call return null, which
        // generateDataset turns into a failed generation.
        Vector<CalcNumerical> werte = new Vector<CalcNumerical>();
        String[] sl = werteString.split(",");
        // One value: optional sign, digits with an optional point, and an optional prefix letter,
        // read later by Werte.parseWert. Since this lone-value pattern is tried first, 3 is a
        // single value, while 1-5 fails it and reaches the range pattern with groups 1 and 5.
        String REwert = "([+\\-]?\\d*\\.?\\d*[munpfakMGT]?)";
        String REber = REwert + "\\-" + REwert;
        Pattern  pwert = Pattern.compile("^"+REwert+"$"); // -2.5m
        Pattern  pber = Pattern.compile("^"+REber+"$");  // -2.5m-3.1k
        Pattern  pberct = Pattern.compile("^(\\d+)\\:"+REber+"$");  // 20:2.5m-3.1k  => 20 Werte im Bereich
        Pattern  pbermc = Pattern.compile("^"+REwert+"\\:"+REwert+"\\:"+REwert+"$");  // 1:0.1:3  => Bereich 1 bis 3 mit Delta 0.1
        Pattern  pbermcl = Pattern.compile("^"+REwert+"\\*"+REwert+"\\:"+REwert+"$");  // 1*2:64  => Bereich 1 bis 64, jeweils mit Faktor 2
        Pattern  pnorm = Pattern.compile("^E(\\d+)\\:"+REber+"$");  // -2.5m-3.1k  Bereich nach den Normreihen. 3,6,12,24,48
        Pattern  pDnorm = Pattern.compile("^D(\\d+)\\:"+REber+"$");  // -2.5m-3.1k  Bereich nach den Widerstandsreihen. 2,5,10,20,40
        Pattern  pint = Pattern.compile("^I([+\\-]?\\d+?)$");    // I-2
        Pattern  pberint = Pattern.compile("^I([+\\-]?\\d+?)\\-([+\\-]?\\d+?)$");    // I-2--1
        // Tried last and also accepting an exponent, so 1.5e3, which the value pattern rejects
        // because e is no prefix letter, still parses here.
        Pattern pdblwert = Pattern.compile("^\\s*(?<var>[+-]?\\d+([,.]\\d+)?((e|E)(-|\\+)?\\d+)?)\\s*$");
        Pattern pdblber  = Pattern.compile("^\\s*(?<von>[+-]?\\d+([,.]\\d+)?((e|E)(-|\\+)?\\d+)?)\\s*\\-\\s*(?<bis>[+-]?\\d+([,.]\\d+)?((e|E)(-|\\+)?\\d+)?)$");
        Matcher m;
        // String.split drops trailing empty strings, so only a string made of commas alone yields
        // no pieces.
        if(sl.length<1) return null;
        for( String w : sl)
        {
            w=w.trim();
            // Angle ranges such as I0-360° carry a degree sign that would block every pattern, so
            // it is stripped before matching.
            if(winkel) {
                w=w.replaceAll("°", "");
            }
            if((m=pwert.matcher(w)).find()) {
                try {
                    // For INT datasets the parsed double is cast to long, which truncates toward
                    // zero.
                    if(modi == DatasetDefinitionDTO.DATASETTYPE.INT) werte.add(new CalcLong((long) Werte.parseWert(w)));
                    else            werte.add(new CalcDouble(Werte.parseWert(w)));
                } catch (NumberFormatException nfe) {/* Ignore */}
            }
            else if((m=pber.matcher(w)).find()) {
                MatchResult r = m.toMatchResult();
                try {
                    double von = Werte.parseWert(r.group(1));
                    double bis = Werte.parseWert(r.group(2));
                    if(von>bis) {double p=von;von=bis;bis=p;} //  => Wert umtauschen
                    // For INT datasets the long overload adds 100 random whole numbers; otherwise
                    // the double overload adds 40 random values.
                    if(modi == DatasetDefinitionDTO.DATASETTYPE.INT) getBereich(printPrec,werte,(long)von,(long)bis);
                    else                  getBereich(printPrec,werte,von,bis);
                } catch (NumberFormatException nfe) {/* Ignore */}
            }
            else if((m=pberct.matcher(w)).find()) {
                MatchResult r = m.toMatchResult();
                try {
                    // The count reaches only the double overload, where it asks for evenly spaced
                    // values: 5:1-3 gives 1, 1.5, 2, 2.5 and 3. When the range spans more than a
                    // factor 100, that many random values are drawn on a log scale instead.
                    int ct = Integer.parseInt(r.group(1));
                    double von = Werte.parseWert(r.group(2));
                    double bis = Werte.parseWert(r.group(3));
                    if(von>bis) {double p=von;von=bis;bis=p;} //  => Wert umtauschen
                    if(modi == DatasetDefinitionDTO.DATASETTYPE.INT) getBereich(printPrec,werte,(long)von,(long)bis);
                    else                  getBereich(printPrec,werte,von,bis,ct);
                } catch (NumberFormatException nfe) {/* Ignore */}
            }
            else if((m=pbermc.matcher(w)).find()) {
                MatchResult r = m.toMatchResult();
                try {
                    double von = Werte.parseWert(r.group(1));
                    double delta = Werte.parseWert(r.group(2));
                    double bis = Werte.parseWert(r.group(3));
                    // A step of zero would never advance, so it becomes 1. A negative step counts
                    // down while d stays at or above bis, and at most 1000 steps are taken;
                    // 1:0.5:3 steps through 1, 1.5, 2, 2.5 and 3.
                    if(delta==0) delta=1;
                    int i=0;
                    for(double d=von;(delta<0?(d>=bis):(d<=bis)) && i<1000;d+=delta,i++) {
                        CalcNumerical c;
                        if(modi == DatasetDefinitionDTO.DATASETTYPE.INT) c=new CalcLong((long)d);
                        else                  c=new CalcDouble(d);
                        // Each step is rounded with roundRel and kept only if the rounded value
                        // still lies between the ends, so rounding past an end drops that value.
                        // With equal ends neither test holds, so 2:1:2 adds nothing.
                        c=c.roundRel(printPrec);
                        if((von<bis && Werte.greaterEquals(c.toDouble(),von) && Werte.lessEquals(c.toDouble(),bis)) ||
                           (von>bis && Werte.greaterEquals(c.toDouble(),bis) && Werte.lessEquals(c.toDouble(),von)) ) {
                            werte.add(c);
                        }
                    }
                } catch (NumberFormatException nfe) {/* Ignore */}
            }
            else if((m=pbermcl.matcher(w)).find()) {
                // Geometric ranges: 1*2:64 multiplies from 1 by 2 up to 64, giving 1, 2, 4, 8, 16,
                // 32 and 64. Factor and end are taken as magnitudes; a factor below 1 counts down
                // while d stays at or above the end, as in 64*0.5:1.
                MatchResult r = m.toMatchResult();
                try {
                    double von = Werte.parseWert(r.group(1));
                    double delta = Math.abs(Werte.parseWert(r.group(2)));
                    double bis = Math.abs(Werte.parseWert(r.group(3)));
                    // A negative start is mirrored to positive and the values are negated again
                    // when stored; a zero start becomes 1E-60 because multiplying zero never
                    // grows, and a factor of exactly 1 becomes 2 so the sequence moves.
                    boolean neg=false;
                    // 0 compatible machen
                    if(von<0) {neg=true;von=-von;}
                    else if(von==0) von=1E-60;
                    if(delta==1) delta=2;
                    int i=0;
                    for(double d=von;(delta<1?(d>=bis):(d<=bis)) && i<1000;d*=delta,i++) {
                        CalcNumerical c;
                        if(modi == DatasetDefinitionDTO.DATASETTYPE.INT) c=new CalcLong((long)d);
                        else                  c=new CalcDouble(d);
                        c=c.roundRel(printPrec);
                        if((von<bis && Werte.greaterEquals(c.toDouble(),von) && Werte.lessEquals(c.toDouble(),bis)) ||
                           (von>bis && Werte.greaterEquals(c.toDouble(),bis) && Werte.lessEquals(c.toDouble(),von)) ) {
                            // The range test runs on positive magnitudes; the sign returns only as
                            // the value is added.
                            werte.add(neg?c.neg():c);
                        }
                    }
                } catch (NumberFormatException nfe) {/* Ignore */}
            }
            else if((m=pnorm.matcher(w)).find()) {
                try {
                    MatchResult r = m.toMatchResult();
                    int ct = Integer.parseInt(r.group(1));
                    double von = Werte.parseWert(r.group(2));
                    double bis = Werte.parseWert(r.group(3));
                    // The series size picks the table from Werte handed to getEBereich; any size
                    // not listed makes the whole parse return null.
                    switch (ct) {
                        case 3: getEBereich(werte, von, bis, (modi== DatasetDefinitionDTO.DATASETTYPE.INT), Werte.E3); break;
                        case 6: getEBereich(werte, von, bis, (modi== DatasetDefinitionDTO.DATASETTYPE.INT), Werte.E6); break;
                        case 12: getEBereich(werte, von, bis, (modi== DatasetDefinitionDTO.DATASETTYPE.INT), Werte.E12); break;
                        case 24: getEBereich(werte, von, bis, (modi== DatasetDefinitionDTO.DATASETTYPE.INT), Werte.E24); break;
                        case 48: getEBereich(werte, von, bis, (modi== DatasetDefinitionDTO.DATASETTYPE.INT), Werte.E48); break;
                        default: return null;
                    }
                } catch (NumberFormatException nfe) {/* Ignore */}
            }
            else if((m=pDnorm.matcher(w)).find()) {
                try {
                    MatchResult r = m.toMatchResult();
                    int ct = Integer.parseInt(r.group(1));
                    double von = Werte.parseWert(r.group(2));
                    double bis = Werte.parseWert(r.group(3));
                    // Same as the E forms but with the D tables from Werte; sizes not listed also
                    // end the parse with null.
                    switch (ct) {
                        case 2: getEBereich(werte, von, bis, (modi== DatasetDefinitionDTO.DATASETTYPE.INT), Werte.D2); break;
                        case 5: getEBereich(werte, von, bis, (modi== DatasetDefinitionDTO.DATASETTYPE.INT), Werte.D4); break;
                        case 10: getEBereich(werte, von, bis, (modi== DatasetDefinitionDTO.DATASETTYPE.INT), Werte.D10); break;
                        case 20: getEBereich(werte, von, bis, (modi== DatasetDefinitionDTO.DATASETTYPE.INT), Werte.D20); break;
                        case 40: getEBereich(werte, von, bis, (modi== DatasetDefinitionDTO.DATASETTYPE.INT), Werte.D40); break;
                        default: return null;
                    }
                } catch (NumberFormatException nfe) {/* Ignore */}
            }
            else if((m=pberint.matcher(w)).find()) {
                try {
                    MatchResult r = m.toMatchResult();
                    // The int arguments resolve to the long overload, so I2-5 adds 100 random
                    // whole numbers from 2 to 5. Integer pieces also set the definition's decimals
                    // to 0, a side effect on ds beyond the returned list.
                    int von = Integer.parseInt(r.group(1));
                    int bis = Integer.parseInt(r.group(2));
                    getBereich(printPrec,werte,von,bis);
                    ds.setDecimals("0");
                } catch (NumberFormatException nfe) {/* Ignore */}
            }
            else if((m=pint.matcher(w)).find()) {
                try {
                    MatchResult r = m.toMatchResult();
                    int wert = Integer.parseInt(r.group(1));
                    // With equal ends the long overload adds the same number 100 times, so I7
                    // weighs as much as a whole range piece when values are drawn later.
                    getBereich(printPrec,werte,wert,wert);
                    ds.setDecimals("0");
                } catch (NumberFormatException nfe) {/* Ignore */}
            }
            else if( (m=pdblwert.matcher(w)).find()) {
                try {
                    double wert = Double.parseDouble(m.group("var"));
                    // Equal ends send the double overload into its random linear branch, which
                    // adds 40 copies of this value.
                    getBereich(printPrec,werte,wert,wert);
                } catch (NumberFormatException nfe) { /* Ignore */ }
            }
            else if( (m=pdblber.matcher(w)).find()) {
                try {
                    double von = Double.parseDouble(m.group("von"));
                    double bis = Double.parseDouble(m.group("bis"));
                    getBereich(printPrec,werte,von,bis);
                } catch (NumberFormatException nfe) { /* Ignore */ }
            }
            else return null;
        }

        // Empty when every piece hit a number format error; generateDataset then fails as it reads
        // the first element.
        return werte;
    }


    /**
     * Any exception from parsing the range and unit yields null instead of propagating.
     */
    public ZahlenBereich getZahlenBereichsObjekt(DatasetDefinitionDTO ds) {
        try {
            return new ZahlenBereich(ds.getZahlenbereich(),ds.getEinheit());
        } catch (Exception ignore) {}
        return null;
    }

    /**
     * Falls back to the standard complex print mode when the range cannot be parsed.
     */
    public ZielEinheit.COMPLEXMODE getComplexMode(DatasetDefinitionDTO ds) {
        ZahlenBereich zb = getZahlenBereichsObjekt(ds);
        if(zb!=null) return zb.cm;
        return ZielEinheit.COMPLEXMODE.standard;
    }

    /**
     * With anz 1 a single value is formatted and returned without being stored. With more, the
     * stored items are replaced, minimum, maximum and item count are set, and the new items string
     * is returned. Any exception, including one from an empty candidate list, ends in null, which
     * changeDataset reads as an invalid range.
     */
    public String generateDataset(DatasetDefinitionDTO ds, int anz) {
        if(anz<1) return null;
        try {
          // Imported ranges are not regenerated: the first stored item is returned for any anz and
          // the items stay as they are.
          if (ds.getZahlenbereich().startsWith("import")) return getItems(ds).split(";")[0];
          ZahlenBereich ZBS = new ZahlenBereich(ds.getZahlenbereich(),ds.getEinheit());
          ds.setZiffern(ZBS.ziffern);
          // Stored items (and their cached list) are cleared only when several values are
          // requested. A single value is returned without touching the items.
          if(anz>1) setItems(ds,"");
          // Every value produced below is formatted with one digit more than the default print
          // precision.
          int ziff = Werte.PRINTPREC+1;
          String zb=ZBS.zb;
          if(ZBS.modi==DatasetDefinitionDTO.DATASETTYPE.STRING || ZBS.modi==DatasetDefinitionDTO.DATASETTYPE.REGEXP)
          {
              // Array bilden aus dem Prototypen-Auftrag
              Vector<String> werte = new Vector<>();
              if(ZBS.modi==DatasetDefinitionDTO.DATASETTYPE.STRING) {
                  // A backslash-escaped comma is swapped for a placeholder before splitting and
                  // restored afterwards, so a\,b,c yields the two choices a,b and c.
                  String zbx = zb.replaceAll("\\\\,", ";kommaseparator;");
                  for (String s : zbx.split(",")) {
                      s=s.replaceAll(";kommaseparator;",",");
                      if (s.trim().length() > 0) {
                          werte.add(s.trim());
                      }
                  }
                  // Array durchmischen und je nach Anzahl den ersten Wert zurückgeben
                  java.util.Collections.shuffle(werte);
                  // Drawing is with replacement: the list is shuffled, element 0 taken, then
                  // shuffled again, so a choice can appear several times.
                  for (int num = 1; num <= anz; num++) {
                      if (anz == 1) return werte.get(0);
                      addDatasetItem(ds, werte.get(0));
                      java.util.Collections.shuffle(werte);
                  }
              }

              else {
                  // An unescaped dot would let the regex generator emit any character, so dots are
                  // replaced by this class of allowed characters.
                  String pkt = "[abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\\.!:#\\+\\*\\?\\[\\]\\{\\}\\(\\)§\\$ ]";
                  // The definition is split at dots; a piece ending in a backslash means the dot
                  // was escaped, so it is joined back with a literal dot, otherwise the class goes
                  // in between. a.b becomes a, the class, b, while a\.b stays as written.
                  String[] zbx = zb.split("\\.");
                  if(zbx.length==0) { if(zb.equals(".")) zb=pkt;}
                  else {
                      zb = zbx[0];
                      for (int i = 1; i < zbx.length; i++) {
                          if(zb.endsWith("\\")) zb =zb+"."+zbx[i];
                          else zb += pkt + zbx[i];
                      }
                  }
                  // Maskierte Zonen
                  zb.replaceAll("\\,", "");
                  zb.replaceAll("\\;", "");
                  // A written \s becomes a literal space, matching the space inside the allowed
                  // class.
                  zb = zb.replaceAll("\\\\s", " ");

                  // keine Ausschlussmengen erlauben
                  Matcher m;
                  // Negated classes are replaced by the allowed class minus the listed characters,
                  // one per pass until none is left; the greedy prefix makes the last one in the
                  // string go first.
                  while ((m = Pattern.compile("^(.*)\\[\\^([^\\]]+)\\](.*)").matcher(zb)).find()) {
                      MatchResult r = m.toMatchResult();
                      String bs = pkt;
                      char[] ca = r.group(2).toCharArray();
                      esitop:
                      for (int i = 0; i < ca.length; i++) {
                          // Escapes remove parts of the allowed class: \w removes everything from
                          // a to the underscore, which covers letters and digits because they
                          // stand together there; \d removes 0 to 9, \s the space, and other
                          // escapes their escaped character. The character after the backslash is
                          // consumed in every case.
                          if (ca[i] == '\\') {
                              if (i < ca.length - 1 && ca[i + 1] != '\\') {
                                  if (ca[i + 1] == 'w') bs = bs.replaceAll("a.*_", "");
                                  else if (ca[i + 1] == 'd') bs = bs.replaceAll("0.*9", "");
                                  else if (ca[i + 1] == 's') bs = bs.replaceAll(" ", "");
                                  else bs = bs.replaceAll("\\\\" + ca[i + 1], "");
                              }
                              i++;
                              continue esitop;
                          }
                          if (ca[i] == '[' || ca[i] == ']') continue;
                          // A range like 0-9 removes the span of the allowed class from its first
                          // to its last character, and a single character is removed on its own,
                          // so [^0-9] becomes the allowed class without digits.
                          if (i < ca.length - 2 && ca[i + 1] == '-') {
                              bs = bs.replaceAll(ca[i] + ".*" + ca[i + 2], "");
                              continue;
                          }
                          bs = bs.replaceAll("" + ca[i], "");
                      }
                      zb = r.group(1) + bs + r.group(3);
                  }

                  Generex random;
                  int num = 1;
                  // At most 1000 attempts are made to get anz strings. A string whose length falls
                  // outside m1 to m2 is discarded only when the definition contains * or +;
                  // generator exceptions just cost an attempt.
                  for (int ct = 0; num <= anz && ct < 1000; ct++) {
                      try {
                          random = new Generex(zb);
                          String s = random.random(ZBS.m1, ZBS.m2);
                          if (s.length() < ZBS.m1 || s.length() > ZBS.m2) {
                              if (ds.getZahlenbereich().matches(".*[\\*\\+].*")) continue;
                          }
                          if (anz == 1) return s;
                          addDatasetItem(ds, s);
                          werte.add(s);
                          num++;
                      } catch (Exception e) { /*igonre*/}
                  }
              }
              if(anz==1) return null;
              // Minimum and maximum are the lexically first and last strings; in the plain string
              // branch the list holds the choices rather than the drawn items.
              Collections.sort(werte);
              ds.setMinimum(werte.get(0));
              ds.setMaximum(werte.get(werte.size()-1));
              ds.setItemcount(anz);
              return this.getItems(ds);

          } else if(ZBS.modi==DatasetDefinitionDTO.DATASETTYPE.SORTEDINT) {
              // Sorted modes draw nothing: every listed value is converted to SI with the range's
              // unit and stored in the given order, whatever anz is, and a single request returns
              // the first value.
              boolean first = true;
              long min=0;
              long max=0;
              String mins="";
              String maxs="";
              for(String s : zb.split(",")) {
                  if (s.trim().length() > 0) {
                      try {
                          long w = Long.parseLong(s.trim());
                          CalcLong wl = new CalcLong(w);
                          CalcNumerical x = (ZBS.einheit != null ? ZBS.einheit.wertToSIwert(wl) : wl);
                          String ws = x.toString(new PrintPrecision(ziff));
                          if (anz == 1) return ws;
                          addDatasetItem(ds, ws);
                          // The first valid value seeds both extremes; comparison uses the raw
                          // number before unit conversion, while the stored strings are the
                          // converted ones.
                          if(first) {min=w;max=w;mins=ws;maxs=ws;first=false;}
                          if (w < min) {
                              min = w;
                              mins = ws;
                          }
                          if (w > max) {
                              max = w;
                              maxs = ws;
                          }
                      } catch (Exception e) { /*igonre*/}
                  }
              }
              if(anz==1) return null;
              ds.setMinimum(mins);
              ds.setMaximum(maxs);
              ds.setItemcount(anz);
              return this.getItems(ds);

          } else if(ZBS.modi==DatasetDefinitionDTO.DATASETTYPE.SORTEDFLOAT) {
              Vector<Double> werte = new Vector<>();
              boolean first = true;
              double min=0;
              double max=0;
              String mins="";
              String maxs="";
              for(String s : zb.split(",")) {
                  if (s.trim().length() > 0) {
                      try {
                          // Werte.parseWert accepts prefix letters here, unlike the Long.parseLong
                          // used for sorted integers.
                          double w = Werte.parseWert(s.trim());
                          CalcDouble wl = new CalcDouble(w);
                          CalcNumerical x = (ZBS.einheit != null ? ZBS.einheit.wertToSIwert(wl) : wl);
                          String ws = x.toString(new PrintPrecision(ziff));
                          werte.addElement(w);
                          if (anz == 1) return ws;
                          addDatasetItem(ds, ws);
                          if(first) {min=w;max=w;mins=ws;maxs=ws;first=false;}
                          if (w < min) {
                              min = w;
                              mins = ws;
                          }
                          if (w > max) {
                              max = w;
                              maxs = ws;
                          }
                      } catch (Exception e) { /*igonre*/}
                  }
              }
              if(anz==1) return null;
              ds.setMinimum(mins);
              ds.setMaximum(maxs);
              ds.setItemcount(anz);
              return this.getItems(ds);

          } else if(ZBS.modi==DatasetDefinitionDTO.DATASETTYPE.SORTEDSTRING) {
              Vector<String> werte = new Vector<>();
              // Same comma escaping as the plain string mode; values are sorted only afterwards,
              // for minimum and maximum.
              String zbx = zb.replaceAll("\\\\,", ";kommaseparator;");
              for(String s : zbx.split(",")) {
                  s=s.replaceAll(";kommaseparator;",",");
                  if (s.trim().length() > 0) {
                      try {
                          s=s.trim();
                          werte.add(s);
                          if (anz == 1) return s;
                          addDatasetItem(ds, s);
                      } catch (Exception e) { /*igonre*/}
                  }
              }
              if(anz==1) return null;
              Collections.sort(werte);
              ds.setMinimum(werte.get(0));
              ds.setMaximum(werte.get(werte.size()-1));
              ds.setItemcount(anz);
              return this.getItems(ds);

          } else {
              // Array bilden aus dem Prototypen-Auftrag
              Vector<CalcNumerical> werte = new Vector<CalcNumerical>();
              // An unknown syntax gives null here, which fails with an exception further on, so
              // the whole call returns null.
              werte = parseDatasetWerte(ds, ZBS.modi, zb,false,ZBS.ziffernGen);
              // imaginäre Zahlen - Matrix aufbauen mit Re und Im Teil
              if (ZBS.modi==DatasetDefinitionDTO.DATASETTYPE.COMPLEX ||
                      ZBS.modi==DatasetDefinitionDTO.DATASETTYPE.COMPLEXKAR || ZBS.modi==DatasetDefinitionDTO.DATASETTYPE.COMPLEXPOL) {
                  Vector<CalcNumerical> werte2 = new Vector<CalcNumerical>();
                  // Plain complex datasets ignore the given second range and always use
                  // whole-degree angles from 0 to 360. The cartesian mode reads the second range
                  // as imaginary parts; the other modes read it with the degree sign removed.
                  if(ZBS.modi==DatasetDefinitionDTO.DATASETTYPE.COMPLEX) ZBS.zbw="I0-360°"; // Bei komplexen Zahlen Winkelwerte von 0 bis 360 sinnvoll
                  if(ZBS.modi==DatasetDefinitionDTO.DATASETTYPE.COMPLEXKAR)
                      werte2 = parseDatasetWerte(ds, ZBS.modi, ZBS.zbw,false,ZBS.ziffernGen); // Datawerte für imaginäre Zahl in Karthesisch
                  else
                      werte2 = parseDatasetWerte(ds, ZBS.modi, ZBS.zbw,true,ZBS.ziffernGen); // Datawerte für imaginäre Zahl im Winkel

                      // A single real value is paired with every second value, so one real part
                      // and 100 angles give 100 complex numbers; element 0 is replaced and the
                      // rest appended.
                      if(werte.size()==1 && werte2.size()>0) {
                          // ein Realwert wird mit allen Werten des zweiten Bereichs kombiniert
                          CalcNumerical w1=werte.get(0);
                          for(int i=0;i<werte2.size();i++)
                          {
                              CalcComplex cc;
                              if(ZBS.modi==DatasetDefinitionDTO.DATASETTYPE.COMPLEXKAR)
                                  cc = new CalcComplex(new Complex(w1.toDouble(),werte2.get(i).toDouble()));
                              else
                                  cc = new CalcComplex(new Complex(w1.toDouble(), werte2.get(i).toDouble(), false));
                              if(i==0) werte.set(0,cc); else werte.add(cc);
                          }
                      } else {
                          // Otherwise each real value gets a randomly chosen second value; an
                          // empty second list makes get(0) throw, and the call returns null.
                          for(int i=0;i<werte.size();i++)
                          {
                              Collections.shuffle(werte2);
                              // das 0 Element wird benutzt, weil die Reihenfolge durch Collection.shuffle nicht definiert ist.
                              if(ZBS.modi==DatasetDefinitionDTO.DATASETTYPE.COMPLEXKAR)
                                  werte.set(i,new CalcComplex(new Complex(werte.get(i).toDouble(),werte2.get(0).toDouble())));
                              else
                                  werte.set(i,new CalcComplex(new Complex(werte.get(i).toDouble(),werte2.get(0).toDouble(),false)));
                          }
                      }
              }

              // Einheiten annehmen
              Vector<CalcNumerical> werteEH = new Vector<CalcNumerical>();
              for(CalcNumerical w : werte) {
                  // With a unit, each value is converted through wertToSIwert; complex values also
                  // get the print mode from the range.
                  CalcNumerical x = (ZBS.einheit != null ? ZBS.einheit.wertToSIwert(w) : w);
                  if(x instanceof CalcComplex) ((CalcComplex)x).toComplex().printmode=ZBS.cm;
                  werteEH.add(x);
              }

              // Array durchmischen und je nach Anzahl vielfältige Werte mit dem kleinsten und größten Wert bilden
              java.util.Collections.shuffle(werteEH);
              double min= werteEH.get(0).doubleNorm();
              double max= werteEH.get(0).doubleNorm();
              // Each round uses element 0 of a freshly shuffled list, so values are drawn with
              // replacement. Extremes use doubleNorm, so complex values count by their norm, and a
              // round that throws still counts toward minimum and maximum but adds no item.
              for(int num=1;num<=anz;num++)
              {
                  double w = werteEH.get(0).doubleNorm();
                  if(w<min) min=w;
                  if(w>max) max=w;
                  try {
                    switch (ZBS.modi) {
                      case DOUBLE:
                      case INT:
                      case COMPLEX:
                      case COMPLEXKAR:
                      case COMPLEXPOL: {
                          String s = werteEH.get(0).toString(new PrintPrecision(ziff));
                          if(anz==1) return s;
                          addDatasetItem(ds,s);
                          break;
                      }


                      case VECTOR: {
                            // Components are taken cyclically from the shuffled list: 3 candidates
                            // and 5 components use indices 0, 1, 2, 0, 1.
                            CalcNumerical[] v = new CalcNumerical[ZBS.m1];
                            for(int i=0;i<v.length;i++) v[i]=werteEH.get(i%werteEH.size());
                            String s = new CalcVector(v).toString(new PrintPrecision(ziff));
                            if(anz==1) return s;
                            addDatasetItem(ds,s);
                            break;
                      }

                      case MATRIX: {
                          // Cells use the row-major index modulo the list size; a 2x3 matrix reads
                          // indices 0 to 5 in order.
                          CalcNumerical[][] ma = new CalcNumerical[ZBS.m1][ZBS.m2];
                          for(int i=0;i<ZBS.m1;i++)
                            for(int j=0;j<ZBS.m2;j++)
                                  ma[i][j]=werteEH.get((i*ZBS.m2+j)%werteEH.size());
                          String s = new CalcMatrix(ma).toString(new PrintPrecision(ziff));
                          if(anz==1) return s;
                          addDatasetItem(ds,s);
                          break;
                      }
                      case REGULARMATRIX: {
                          // Entries are drawn at random until the determinant is nonzero, for at
                          // most 10000 tries; after that the last, still singular matrix is used
                          // after a console message.
                          int ct=0;
                          CalcMatrix matrix = null;
                          do {
                              ct++;
                              CalcNumerical[][] rma = new CalcNumerical[ZBS.m1][ZBS.m1];
                              for (int i = 0; i < ZBS.m1; i++)
                                  for (int j = 0; j < ZBS.m1; j++)
                                      rma[i][j] = werteEH.get((int) (10 * Math.random() * werteEH.size()) % werteEH.size());
                              matrix = new CalcMatrix(rma);
                          } while(ct<10000 && matrix.determinante(new CalcParams(ZielEinheit.OPTMODE.NUMERIC)).isNull());
                          if(matrix.determinante(new CalcParams(ZielEinheit.OPTMODE.NUMERIC)).isNull()) {
                              System.out.println("Es konnte keine reguläre Matrix gebildet werden!");
                          }
                          String s = matrix.toString(new PrintPrecision(ziff));
                          if(anz==1) return s;
                          addDatasetItem(ds,s);
                          break;
                      }

                    }
                  } catch (Exception ex) {/*ignore*/}
                  java.util.Collections.shuffle(werteEH);
              }

              if(anz==1) return null;
              ds.setMinimum(Werte.doubleToString(min,new PrintPrecision(ziff),false));
              ds.setMaximum(Werte.doubleToString(max,new PrintPrecision(ziff),false));
              ds.setItemcount(anz);
              return this.getItems(ds);
          }
        } catch (Exception ex) {
            return null;
        }
    }


    // Wert im Bereich finden
    private static void getBereich(int printPrec,Vector<CalcNumerical> werte, double von, double bis) {
        // Without a count the double range yields 40 random values.
        getBereich(printPrec,werte,von,bis,0);
    }
    // Wert im Bereich finden - wir müssen aufpassen, dass ein Wert sich dann nicht aufrundet
    private static void getBereich(int printPrec,Vector<CalcNumerical> werte, double von, double bis, int anz) {
        // Falsche Rheinfolge  Abfangen
        if(bis<von) { double h=bis;bis=von;von=h; }
        // When the upper end is more than 100 times the lower, the exponent is drawn uniformly
        // between their base-10 logarithms so each decade gets a similar share: 1 to 1000 draws
        // exponents from 0 to 3. Ranges starting at zero or with mixed signs fail this test and
        // stay linear.
        if(bis/von>100 && Math.abs(von)>1E-20) {
            // Wert im logarithmischen Bereich suchen
            double vz=1;
            if(bis<0) { bis=-bis;von=-von;vz=-1; }
            double v=Math.log10(von);
            double b=Math.log10(bis);
            int j=0;
            // Collects anz values, or 40 when anz is below 1; rounded values outside the range are
            // discarded, and after about 1000 attempts the method returns with whatever it has.
            for(int i=0;i<(anz<1?40:anz);) {
                double z = Math.random();
                double w = v+(b-v)*z;
                CalcNumerical c=new CalcDouble(Math.pow(10,w)*vz);
                c=c.roundRel(printPrec);
                if(Werte.greaterEquals(c.toDouble(),von) && Werte.lessEquals(c.toDouble(),bis)) { werte.add(c); i++; }
                if(j>1000) return; else j++;
            }
        } else {
            if(anz>1) {
                // Wert im linearen Bereich suchen
                double delta=(bis-von)/(anz-1);
                for(int i=0;i<anz;i++) {
                    CalcNumerical c=new CalcDouble(von+delta*i);
                    c=c.roundRel(printPrec);
                    werte.add(c);
                }
            } else {
                // Wert im linearen Bereich suchen
                int j=0;
                // Without a count, 40 uniform random values get the same rounding, range check and
                // attempt limit as in the logarithmic case.
                for(int i=0; i<40;) {
                    double z=Math.random();
                    double w=von+(bis-von)*z;
                    CalcNumerical c=new CalcDouble(w);
                    c=c.roundRel(printPrec);
                    if(Werte.greaterEquals(c.toDouble(),von) && Werte.lessEquals(c.toDouble(),bis)) { werte.add(c); i++; }
                    if(j>1000) return; else j++;
                }
            }
        }
    }
    // Ganzzahligen Wert im Bereich finden
    private static void getBereich(int printPrec,Vector<CalcNumerical> werte, long  von, long bis) {
        // Draws 100 whole numbers, or adds 100 copies when both ends are equal. The draw spans
        // from von-1 to bis+1 before the cast truncates toward zero, so the ends get a fair share:
        // 2 to 5 yields 1 to 6, and 1 and 6 are rejected. Rejected draws are retried without any
        // attempt limit.
        long w=0;
        // Falsche Rheinfolge  Abfangen
        if(bis<von) { long h=bis;bis=von;von=h; }
        // Wert im linearen Bereich suchen
        for(int i=0;i<100;) {
            if(von==bis) { werte.add(new CalcLong(von)); i++; }
            else {
                double z = Math.random();
                w = (long) ((von-1) + (bis - von + 2) * z);
                CalcNumerical c = new CalcLong(w);
                c=c.roundRel(printPrec);
                if (c.toLong()>=von && c.toLong()<=bis) {
                    werte.add(c);
                    i++;
                }
            }
        }
    }

    // Wert im E-Bereich finden       R[] ist die R-Reihe bei der besonderen E-Reihe
    private static void getEBereich(Vector<CalcNumerical> werte, double von, double bis, boolean ganzzahl,double... R) {
        // vz records the sign case: 0 for a positive range, 1 when both ends are at most zero, 2
        // when the range reaches both sides, where each series value is added with both signs.
        // Later tests override earlier ones, so -5 to 0 counts as case 2.
        int vz=0; // negative Bereiche
        if(von<=0 && bis<=0) vz=1;
        if(von<=0 && bis>=0) vz=2;
        if(von>=0 && bis<=0) vz=2;
        if(von==0 && bis==0) { werte.add(new CalcLong(0)); return;}
        if(von<0) von=-von;
        if(bis<0) bis=-bis;
        if(von>bis) { double h=von;von=bis;bis=h; }
        if(von==0) von=1E-12;
        // Wert auf den ersten E-Wert zurückrunden
        von=Werte.getWert(von,R);
        // Stepping works on magnitudes; multiplying by 1.01 before rounding up moves past the
        // current series value, so each step yields the next one. In integer mode the cast to long
        // turns series values below 1 into 0.
        do {
            if(ganzzahl) {
                if (vz!=1) werte.add(new CalcLong((long) von));
                if (vz!=0) werte.add(new CalcLong(-(long) von));
            }
            else {
                if (vz!=1) werte.add(new CalcDouble(von));
                if (vz!=0) werte.add(new CalcDouble(-von));
            }
            // Wert auf nächsten E-Wert aufrunden
            von = Werte.getAuf(von*1.01,R);
        } while(von<=bis);
    }




    /**
     * Validates the range by generating 40 items. The result of changeDataset is ignored, so on
     * failure the definition keeps the empty range set by ini.
     */
    public DatasetDefinitionDTO newDatasetDefinitionDTO(QuestionDTO parent, String name, String zahlenbereich, String einheit)
    {
        DatasetDefinitionDTO ds = new DatasetDefinitionDTO();
        ds.setParent(parent);
        ini(ds);
        ds.setName(name);
        changeDataset(ds,zahlenbereich,einheit,true);
        return ds;
    }

    public boolean changeDataset(DatasetDefinitionDTO ds,String zahlenbereich, String ehString, boolean forceEH)
    {
        // A null unit becomes empty so the equals test below cannot fail on null; ehString itself
        // must not be null, since it is trimmed.
        if(ds.getEinheit()==null) ds.setEinheit("");
        // Nur bei geänderter Definition prüfen, ob sich ein Datensatz erzeugen lässt
        if(ds.getZahlenbereich()==null || !ds.getZahlenbereich().equals(zahlenbereich) ||
                (!ds.getEinheit().equals(ehString) && ehString.trim().length()>0)) {
            // Generation runs only when the range text changed or a non-blank, different unit is
            // given, so an unchanged definition keeps its items. On failure range and unit are put
            // back and false is returned.
            String  oldZahlenbereich = ds.getZahlenbereich();
            String  oldEinheit = ds.getEinheit();
            // Zahlenbereich und Einheit temporär vorübergehend ändern
            ds.setZahlenbereich(zahlenbereich);
            ds.setEinheit(ehString);
            if(generateDataset(ds,40) == null) {
                ds.setZahlenbereich(oldZahlenbereich);
                ds.setEinheit(oldEinheit);
                return false;
            }
        }
        ds.setZahlenbereich(zahlenbereich);
        // A blank unit replaces the stored one only when forced; importDataset passes false, so an
        // existing unit survives an import without one.
        if(ehString.trim().length()>0 || forceEH) ds.setEinheit(ehString);
        return true;
    }


    // Wert hinzufügen
    public String addDatasetItem(DatasetDefinitionDTO ds, String data)
    {
        // Items are joined with semicolons, the first without one, so a value containing a
        // semicolon reads back as several items.
        if(ds.getItems()==null) setItems(ds,"");
        if(getNumber_of_items(ds)>0) setItems(ds,getItems(ds)+";"+data);  else setItems(ds,data);
        ds.setDataset_items(null);
        return data;
    }


    public void removeDatasetItem(DatasetDefinitionDTO ds, int index)
    {
        // An index at or past the end is ignored; the remaining items are written back as one
        // string, which also drops the cache.
        Vector<String> dataset_items = getDataset_items(ds);
        if(index<dataset_items.size()) {
            dataset_items.remove(index);
            setDataset_items(ds,dataset_items);
        }
    }


    public String getDatasetItem(DatasetDefinitionDTO ds, int index) {
        // Reads the cached list directly, so it must already be built; getWert builds it by asking
        // for the item count first.
        return ds.getDataset_items().get(index);
    }
    public void setDatasetItem(DatasetDefinitionDTO ds, int index,String wert) {
        // Same precondition as getDatasetItem; the change is written back into the items string.
        Vector<String> dataset_items = ds.getDataset_items();
        if(index<dataset_items.size()) {
            dataset_items.set(index,wert);
            setDataset_items(ds,dataset_items);
        }
    }

    private Vector<String> getDataset_items(DatasetDefinitionDTO ds)
    {
        // Builds the cache lazily by splitting the items string at semicolons; an empty items
        // string gives an empty list.
        if(ds.getDataset_items()!=null) return ds.getDataset_items();
        ds.setDataset_items(new Vector<String>());
        if(Cmd.isEmpty(ds.getItems())) return ds.getDataset_items();
        for(String item : ds.getItems().split(";")) {
            ds.getDataset_items().add(item);
        }
        return ds.getDataset_items();
    }


    public String getItems(DatasetDefinitionDTO ds) {
        return ds.getItems();
    }
    public String getItemsSepareted(DatasetDefinitionDTO ds) {
        return getItems(ds).replaceAll(";",";  ");
    }

    public void setItemsSepareted(String items) { /* nicht machen */ }

    public void setItems(DatasetDefinitionDTO ds, String items)
    {
        // Every write replaces the string and clears the cached list, so later reads rebuild it
        // from the new string.
        if(items==null) items="";
        if(ds.getItems()==null) ds.setItems("");
        ds.setItems(items);
        ds.setDataset_items(null);
    }

    public void setDataset_items(DatasetDefinitionDTO ds, Vector<String> dataset_items)
    {
        String newitems="";
        for(String item : dataset_items) {
            if(newitems.length()>0) newitems+=";"+item; else newitems=item;
        }
        setItems(ds,newitems);
    }


    public int getNumber_of_items(DatasetDefinitionDTO ds) {
        return getDataset_items(ds).size();
    }

    // Wert aus der Liste holen wenn nr<0 neuen Wert generieren
    public CalcErgebnis getWert(DatasetDefinitionDTO ds, int nr) {
        // A negative nr draws one fresh value without storing it. A stored index is read directly
        // and larger ones wrap around, so with 5 items nr 7 reads item 2; with no items a
        // non-negative nr gives null.
        String value = "(undef)";
        if( nr<0) value = generateDataset(ds,1);
        else if(getNumber_of_items(ds)>nr) value=getDatasetItem(ds,nr);
             else if(getNumber_of_items(ds)>0) value=getDatasetItem(ds,nr%getNumber_of_items(ds));
        if(value!=null && !value.equals("(undef)")) try {

            CalcErgebnis wert = null;
            if (ds.getZahlenbereich().matches("^:?\\s*I.*")) {
                try {wert = new CalcLong(value);} catch (Exception e) { wert=new CalcDouble(value); }
            } else if (ds.getZahlenbereich().matches("^:?\\s*C\\d*\\:.*")) {
                wert = new CalcComplex(value);
            } else if (ds.getZahlenbereich().matches("^:?\\s*V\\d+\\:.*")) {
                wert = new CalcVector(value);
            } else if (ds.getZahlenbereich().matches("^:?\\s*M\\d+x\\d+\\:.*")) {
                wert = new CalcMatrix(value);
            } else if (ds.getZahlenbereich().matches("^:?\\s*M\\d\\:.*")) {
                wert = new CalcMatrix(value);
            } else if (ds.getZahlenbereich().matches("^:?\\s*(S|R|(R\\d+)|(R\\d+\\-\\d+)):.*")) {
                wert = new CalcString(value);
                // Strings return before the unit step, so they never carry a unit.
                return wert;
            } else if (ds.getZahlenbereich().matches("^:?\\s*sS\\:.*")) {
                wert = new CalcString(value);
                return wert;
            } else if (ds.getZahlenbereich().matches("^:?\\s*sI\\:.*")) {
                try {wert = new CalcLong(value);} catch (Exception e) { wert=new CalcDouble(value); }
            } else wert = new CalcDouble(value);

            // EInheit
            try {
                // Einheit
                String ehs = ds.getEinheit();
                boolean ehforce=false;
                // A leading = forces the unit. The rest is split at commas: parts naming a complex
                // mode set the print mode, any other part is parsed as an SI unit, and the last
                // such part wins.
                if(ehs.startsWith("=")) {ehs=ehs.substring(1); ehforce=true;}
                // , getrennt nach einheiten und darstellung der komplexen Zahl suchen
                String[] ex = ehs.split(",");
                ZielEinheit.COMPLEXMODE cm = ZielEinheit.COMPLEXMODE.standard;
                Einheit e=null;
                for(String exx : ex) {
                    boolean ok = false;
                    for (ZielEinheit.COMPLEXMODE cx : ZielEinheit.COMPLEXMODE.values()) {
                        if (cx.toString().equals(exx.trim())) {
                            ok = true;
                            cm = cx;
                        }
                    }
                    if(!ok) {
                       e=EinheitenParser.parseSIEinheit(exx);
                    }
                }
                if (e == null) e = Einheit.EINS;
                if (wert instanceof CalcComplex) ((CalcComplex) wert).toComplex().printmode = cm;
                // Unit errors are caught above, so the value then returns as parsed, without a
                // unit.
                if (e != Einheit.EINS) wert = wert.setEinheit(e,ehforce);
            } catch (Exception ex) {
            }
            return wert;
        } catch (Exception e) {
            // Text that the chosen type cannot parse gives null.
            return null;
        }
        else return null;
    }




    // Dataset mit einem bestimmten Wert in einer Variablenliste hinterlegen
    public void setDatasetWert(DatasetDefinitionDTO ds, String wert, VarHash vars) {
        // The target unit takes its print precision from the range's digits; if either step fails,
        // ze stays null or lacks that precision and the value is still stored.
        try {
            ZielEinheit ze=null;
            String DatasetEinheit="";
            try {
                DatasetEinheit=ds.getEinheit().trim();
                ze = new ZielEinheit(DatasetEinheit);
                ze.setPrintPrec(new PrintPrecision(new ZahlenBereich(ds.getZahlenbereich(),ds.getEinheit()).ziffern));
            } catch(Exception ignore) { }
            String zb=ds.getZahlenbereich();
            CalcErgebnis val;
            // String ranges keep the text as is, only dropping surrounding double quotes.
            if(zb.matches("^\\s*(sS|S|R|(R\\d+)|(R\\d+\\-\\d+)):.*")) {
                if (wert.trim().startsWith("\"") && wert.trim().endsWith("\"")) {
                    String s = wert.trim();
                    val = new CalcString(s.substring(1, s.length() - 1));
                } else val = new CalcString(wert);
            }
            else {
                try {
                    // umschließende Anführungszeichen entfernen
                    wert = wert.trim();
                    // Other values are parsed as a solution first; if text remains unparsed or
                    // parsing throws, they are parsed again numerically in Maxima mode.
                    if(wert.startsWith("\"") && wert.endsWith("\"")) wert=wert.substring(1,wert.length()-1);
                    CalcErgebnis.ParseResult result=CalcErgebnis.parse(wert.trim(), CalcErgebnis.ParseMode.LOESUNG);
                    if(result.rest.trim().length()!=0) throw new RuntimeException("out");
                    else val=result.ergebnis;
                } catch(Exception ex) {
                    val = CalcErgebnis.parse(wert.trim(), new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.MAXIMA));
                }
                // Einheit setzen
                try {
                    // A forced unit loses its leading marker before parsing, and a unit other than
                    // EINS is attached with the force flag the parsed value carries. Any failure
                    // here leaves the value without a unit.
                    if(ze.getForce()==ZielEinheit.FORCEMODE.FORCE) DatasetEinheit=DatasetEinheit.substring(1);
                    Einheit e = Einheit.parseEinheit(DatasetEinheit);
                    boolean ehforce=false;
                    if(val instanceof CalcPhysical) ehforce=((CalcPhysical)val).isEhForce();
                    if (!e.equals(Einheit.EINS)) val = val.setEinheit(e,ehforce);
                } catch (Exception ignore ) {/* ignore */ }
            }
            val.setZielEinheit(ze);
            // CalcLong in CalcDouble umwnden bei float
            if(zb.matches("^\\S*F.*") && val instanceof CalcLong) {
                val = new CalcDouble(val.toDouble());
            }

            // In hash übertragen
            // mit Einheit
            if(vars.containsKey(ds.getName())) ze=vars.getZielEinheit(ds.getName());
            vars.put(ds.getName().trim(),val,ze);
            // Vectors and matrices also get one variable per element, numbered from 1: a 2x2
            // matrix A adds A_1_1, A_1_2, A_2_1 and A_2_2.
            if(val instanceof CalcVector) for(int z=0;z<((CalcVector)val).getDimension();z++) {
                vars.put(ds.getName().trim()+"_"+(z+1),((CalcVector)val).get(z),ze);
            }
            if(val instanceof CalcMatrix) for(int z=0;z<((CalcMatrix)val).getZeilen();z++) {
                for(int s=0;s<((CalcMatrix)val).getSpalten();s++) {
                    vars.put(ds.getName().trim()+"_"+(z+1)+"_"+(s+1),((CalcMatrix)val).get(z,s),ze);
                }
            }
        } catch (Exception ignore) { }
    }


    // Wert generieren oder Wert aus der Item-Liste verwenden
    public void getWerte(DatasetDefinitionDTO ds, int nr, VarHash vars)
    {
        // The value goes to setDatasetWert as text, unquoted for strings, and is parsed again
        // there.
        CalcErgebnis w=getWert( ds,  nr);
        if(w!=null) {
            setDatasetWert(ds, (w instanceof CalcString?((CalcString)w).toStringUnquoted():w.toString()),vars);
            // A stored item is read again; a negative nr is not, since that would draw a value
            // other than the one just stored.
            if(nr>=0) w=getWert(ds,nr);
            if(w instanceof CalcVector) {
                CalcVector v=(CalcVector)w;
                for(int i=0;i<v.getDimension();i++) vars.put(ds.getName().trim()+"_"+(i+1),v.get(i));
            } else if (w instanceof CalcMatrix) {
                CalcMatrix m=(CalcMatrix)w;
                for(int z=0;z<m.getZeilen();z++)
                    for(int s=0;s<m.getSpalten();s++)
                        vars.put(ds.getName().trim()+"_"+(z+1)+"_"+(s+1),m.get(z,s));
            } else if(w instanceof CalcComplex || w instanceof CalcComplexEinheit) {
                ZielEinheit ze=null;
                try {
                    String DatasetEinheit=ds.getEinheit().trim();
                    ze = new ZielEinheit(DatasetEinheit);
                    ze.setPrintPrec(new PrintPrecision(new ZahlenBereich(ds.getZahlenbereich(),ds.getEinheit()).ziffern));
                } catch(Exception ignore) { }
                //todo Check if realzahl or imzahl
            }
        }
    }

    private static String removeVarDefinitionFromMaxima(String var, String maxima)
    {
        // Drops every line that assigns var with a colon or starts a declare for it, appending a
        // newline to each kept line; the name goes into the pattern as it stands.
        String[] ma=maxima.split("\n");
        if(ma.length==0) return "";
        String ret ="";
        // reine Variablendefinition löschen - dafür Maxima-Befehlszeilen parsen
        String ps="^\\s*(("+var+"\\s*\\:.*)|(declare\\(\\[?"+var+".*))";
        Pattern pa=Pattern.compile(ps);
        for(String m : ma) {
            if(!pa.matcher(m).find()) ret+=m+"\n";
        }
        return ret;
    }

    // Matrizen / Vektoren in einzelne Variablen umwandeln
    public String setMaximaFeld(DatasetDefinitionDTO ds, String maxima, Vector<String> varlist) {
        // Item 0 decides the shape; with no items getWert gives null and only the plain name is
        // listed.
        CalcErgebnis w=getWert( ds,  0);
        if(w instanceof CalcVector) {
            maxima=removeVarDefinitionFromMaxima(ds.getName(),maxima);
            // A vector v with 3 components prepends v:[v_1,v_2,v_3] in place of its old definition
            // and adds the three names to varlist.
            String s=ds.getName()+":[";
            for(int i=0;i<((CalcVector)w).getDimension();i++) {
                String n=ds.getName()+"_"+(i+1);
                s += (i > 0 ? "," : "") + n;
                varlist.add(n);
            }
            s+="]";
            maxima=s+"\n"+maxima;
        } else if (w instanceof CalcMatrix) {
            maxima=removeVarDefinitionFromMaxima(ds.getName(),maxima);
            // A 2x2 matrix A prepends A:matrix([A_1_1,A_1_2],[A_2_1,A_2_2]) and lists the four
            // names, the same ones setDatasetWert puts into the variable hash.
            String s=ds.getName()+":matrix(";
            for(int i=0;i<((CalcMatrix)w).getZeilen();i++) {
                s += (i > 0 ? "," : "");
                s += "[";
                for(int j=0;j<((CalcMatrix)w).getSpalten();j++) {
                    String n = ds.getName() + "_" + (i+1) + "_"+(j+1);
                    s += (j > 0 ? "," : "") + n;
                    varlist.add(n);
                }
                   s += "]";
            }
            s+=")";
            maxima=s+"\n"+maxima;
        } else if(w instanceof CalcComplex || w instanceof CalcComplexEinheit) {
           maxima=removeVarDefinitionFromMaxima(ds.getName(),maxima);
           varlist.add(ds.getName());
        }
        else varlist.add(ds.getName());

        return maxima;
    }

    /**
     * Prepends a Maxima declare line for the value's type: nonscalar for vectors and matrices,
     * complex, or integer for longs; strings and other types leave the text unchanged.
     */
    public static String addDeclaration(CalcErgebnis w, String name, String maxima) {
        if (w instanceof CalcVector || w instanceof CalcMatrix)
            maxima = "declare(" + name + ",nonscalar)\n" + maxima;
        else if (w instanceof CalcComplex || w instanceof CalcComplexEinheit)
            maxima = "declare(" + name + ",complex)\n" + maxima;
        else if (w instanceof CalcString) { }
         else if (w instanceof CalcLong)
            maxima = "declare(" + name + ",integer)\n" + maxima;
        return maxima;
    }


    // Datensatz einer Frage heraussuchen
    public DatasetDefinitionDTO getDataset(QuestionDTO q, String name) {
        // The first definition with exactly this name wins; null when none matches.
        for(DatasetDefinitionDTO x : q.getDatasetDefinitions()) {
            if(x.getName().equals(name)) return x;
        }
        return null;
    }

    // Datensatz aus einer Definition der Form name:werte:einheit importieren
    public void importDataset(QuestionDTO q, String def) {
        // Datenwerte
        String[] l = def.split(":");
        // def must hold at least a name and comma-separated values, separated by a colon; the unit
        // part after a second colon is optional.
        String var=l[0];
        String vals=l[1];
        String EH=l.length>2?l[2]:"";

        // Bereich
        String ZB;
        // The range text keeps only the first 20 characters of the values followed by ..., and its
        // import prefix stops generateDataset from ever regenerating the items.
        if(vals.length()>20) ZB="import:"+vals.substring(0,20) + (vals.length()>20?"...":"")+":"+EH;
        else  ZB="import:"+vals+":"+EH;

        boolean ok;
        // nachschauen ob der Datenwert schon definiert ist
        if(getDataset(q, var)==null) {
            // For an import range generation only reads the stored items, so creating the
            // definition draws no values; success is judged by a non-null items string.
            DatasetDefinitionDTO newDS = newDatasetDefinitionDTO(q, var, ZB, EH);
            q.getDatasetDefinitions().add(newDS);
            ok=newDS.getItems() !=null;
        } else {
            DatasetDefinitionDTO ds = getDataset(q, var);
            ok=changeDataset(ds, ZB, EH, false);
        }
        if(ok) {
            // Konvertieren in Calc-Objekte
            Vector<CalcErgebnis> values=new Vector<>();
            // Each value is parsed numerically, converted to SI through the target unit when it is
            // numerical, and the results replace the stored items, joined with semicolons.
            for(String v : vals.split(",")) {
                values.add(CalcErgebnis.parse(v,new CalcParams(ZielEinheit.OPTMODE.NUMERIC)));
            }
            vals="";
            // Einheit besorgen
            ZielEinheit ze = new ZielEinheit(EH);
            for(CalcErgebnis e : values){
                String v="";
                Einheit eh=ze.getEinheit();
                if(eh==null) v=e.toString();
                else if(e instanceof CalcNumerical) {
                    e=eh.wertToSIwert((CalcNumerical)e);
                    v=e.toString();
                }
                else v=e.toString();
                vals += (vals.length()>0?";":"")+v;
            }
            // Looked up again by name, which also finds a definition that was just added; setItems
            // clears its cached list.
            setItems(getDataset(q, var), vals);
        }
    }

}
