/*
 * Holds the descriptive data of one simulation result that belongs to a document model. This
 * includes its internal and display names, timestamp, file size, plot count, the names of its
 * attachments, keep and viewing flags, and a kernel adapter listener. Most members are plain
 * accessors. Two methods reach into the owning document: isValidName checks a proposed display
 * name against the document's other results, and markToKeep pushes the keep flag onto the
 * attachments whose names begin with this result's name.
 */
package com.tallezo.visualmodeling.model;

import com.tallezo.visualmodeling.connection.VmKernelAdapter;

import java.util.Date;

/**
 * Simple value object class for storing simulation results model information.
 */
public class VmResultModel {
    /**
     * Owning document, fixed at construction; isValidName reads its result list and markToKeep
     * reads its attachments, so it must be non-null before either is called.
     */
    private VmDocumentModel _model;
    private Boolean _markedToKeep;
    private Boolean _isBeingViewed;

    private VmKernelAdapter _listener;

    /**
     * Internal name; markToKeep uses it as a prefix to find this result's attachments, so it must
     * be set before that call.
     */
    private String _name;
    private String _displayName;
    private Date _timestamp;
    private float _filesize;
    private int _plotCount;
    private String _stateDataAttachmentName;
    private String _portMappingAttachmentName;
    private String _parametersAttachmentName;
    private String _plotCommandAttachmentName;
    private String _vizCommandAttachmentName;
    private String _logAttachmentName;
    private String _cameraAttachmentName;

    public VmResultModel(VmDocumentModel model) {
        // The boxed flags start as FALSE here, so their getters return null only if a caller
        // passes null to a setter.
        this._markedToKeep = Boolean.FALSE;
        this._isBeingViewed = Boolean.FALSE;
        this._model = model;
        this._markedToKeep = false;
    }

    /**
     * Accepts a name only if it is not blank after trimming and no other result of the document
     * shows that trimmed text as its display name. This result is skipped, so re-entering its
     * current name is valid. For example, "  Run 2 " is rejected if another result is displayed as
     * "Run 2". newName must be non-null.
     */
    public boolean isValidName(String newName) {
        boolean newNameValid = !newName.trim().equals("");
        if (newNameValid) {
            //check to see if the name is not already taken
            for (VmResultModel result : _model.getResults()) {
                if (result != this && result.getDisplayName().equals(newName.trim())) {
                    newNameValid = false;
                }
            }
        }
        return newNameValid;
    }

    public VmDocumentModel getModel() {
        return this._model;
    }

    public Boolean isMarkedToKeep() {
        return this._markedToKeep;
    }

    /**
     * Stores the flag and copies it onto each document attachment whose name starts with _name;
     * for a name "R1", an attachment "R1_log" is updated and one named "Other" is untouched.
     */
    public void markToKeep(Boolean markToKeep) {
        this._markedToKeep = markToKeep;
        for (String attachment : _model.listAttachments()) {
            if (attachment.startsWith(_name)) {
                _model.getAttachment(attachment).setKeepResult(markToKeep);
            }
        }
    }

    public Boolean isBeingViewed() {
        return this._isBeingViewed;
    }

    public void setBeingViewed(Boolean isBeingViewed) {
        this._isBeingViewed = isBeingViewed;
    }

    public VmKernelAdapter getListener() {
        return this._listener;
    }

    public void setListener(VmKernelAdapter listener) {
        this._listener = listener;
    }

    public String getName() {
        return this._name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getDisplayName() {
        return this._displayName;
    }

    public void setDisplayName(String displayName) {
        this._displayName = displayName;
    }

    public Date getTimestamp() {
        return this._timestamp;
    }

    public void setTimestamp(Date timeStamp) {
        this._timestamp = timeStamp;
    }

    public float getFilesize() {
        return this._filesize;
    }

    public void setPlotCount(int count) {
        this._plotCount = count;
    }

    public int getPlotCount() {
        return this._plotCount;
    }

    public void setFilesize(float filesize) {
        this._filesize = filesize;
    }

    public String getStateDataAttachmentName() {
        return _stateDataAttachmentName;
    }

    public void setStateDataAttachmentName(String name) {
        _stateDataAttachmentName = name;
    }

    public String getPortMappingAttachmentName() {
        return _portMappingAttachmentName;
    }

    public void setPortMappingAttachmentName(String name) {
        _portMappingAttachmentName = name;
    }

    public String getParametersAttachmentName() {
        return _parametersAttachmentName;
    }

    public void setParametersAttachmentName(String name) {
        _parametersAttachmentName = name;
    }

    public String getVisualizationCommandAttachmentName() {
        return _vizCommandAttachmentName;
    }

    public void setVisualizationCommandAttachmentName(String name) {
        _vizCommandAttachmentName = name;
    }

    public String getPlotCommandAttachmentName() {
        return _plotCommandAttachmentName;
    }

    public void setPlotCommandAttachmentName(String name) {
        _plotCommandAttachmentName = name;
    }

    public String getLogAttachmentName() {
        return _logAttachmentName;
    }

    public void setLogAttachmentName(String name) {
        _logAttachmentName = name;
    }

    public String getCameraAttachmentName() {
        return _cameraAttachmentName;
    }

    public void setCameraAttachmentName(String name) {
        _cameraAttachmentName = name;
    }
}
