package at.letto.export.restclient;

import at.letto.export.dto.ExportResultDto;
import at.letto.export.dto.ImportDto;
import at.letto.export.dto.ImportExportDto;
import at.letto.export.dto.ImportResultDto;

import java.util.HashMap;

/**
 * STAND-IN for the client interface of the LeTTo export server, which can't be had here (see
 * RestExportService).
 */
public interface ExportService {

    /**
     * params "cmd": "new" exports dto (a file, see RestExportService) and gives its URL (result) and
     * state (msg); "get" gives the state of the export transferId.
     */
    ExportResultDto exportData(ImportExportDto dto, String transferId, HashMap<String, String> params);

    /** Reads an uploaded export (the file of the dto, else data) back into the exported object. */
    ImportResultDto importData(ImportDto dto, String transferId, HashMap<String, String> params, byte[] data);
}
