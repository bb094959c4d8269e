/*
 * Exposes the conversion over HTTP under /api/backup. convert picks the EML or HTML service from
 * the extension parameter, resets the shared CancelService, runs the whole conversion inside the
 * request and returns its BackupReport. cancel and status return that same CancelService, so a
 * client can poll from another request while convert is still running and stop it through the
 * flag.
 */
package com.example.EmlReader.controller;

import com.example.EmlReader.Service.BaseBackupService;
import com.example.EmlReader.Service.CancelService;
import com.example.EmlReader.Service.EmlBackupService;
import com.example.EmlReader.Service.HtmlBackupService;
import com.example.EmlReader.dto.BackupReport;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/api/backup")
public class BackupController {

    @Autowired private EmlBackupService emlBackupService;
    @Autowired private HtmlBackupService htmlBackupService;
    @Autowired private CancelService cancelService;

    @PostMapping("/convert")
    public BackupReport convert(@RequestParam String sourcePath, @RequestParam String outputBase,
            @RequestParam String exportPartName, @RequestParam(required = false) String fromDate,
            @RequestParam(required = false) String toDate, @RequestParam String extension,
            @RequestParam(defaultValue = "false") boolean reportView,
            @RequestParam(defaultValue = "false") boolean includeAttachment,
            @RequestParam(required = false) List<String> subFolderPaths) {
        // Matching ignores case, so EML and Html are accepted. Any other value, such as pdf, ends
        // in a 400 whose reason names it.
        BaseBackupService service = "eml".equalsIgnoreCase(extension) ? emlBackupService
                : "html".equalsIgnoreCase(extension) ? htmlBackupService : null;
        if (service == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Unsupported extension: " + extension + " (eml or html)");
        }
        // Clearing before delegating restarts the counters at zero and drops a cancel flag left by
        // an earlier request, so a cancel sent before convert is lost.
        cancelService.clear();
        return service.convert(sourcePath, outputBase, exportPartName, fromDate, toDate, extension, reportView, includeAttachment, subFolderPaths);
    }

    @PostMapping("/cancel")
    public CancelService cancel() {
        cancelService.cancel();
        // The reply is the live state object, serialized through its getters.
        return cancelService;
    }

    @GetMapping("/status")
    public CancelService status() {
        // Nothing is reset here, so the values persist after a run ends until the next convert.
        return cancelService;
    }
}
