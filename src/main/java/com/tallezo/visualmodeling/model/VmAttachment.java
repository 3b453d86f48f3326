/*
 * Holds one attachment of a document: its name, extension, raw bytes, owning document, category
 * code, timestamp, description and keep-result flag. A new attachment has an undefined category,
 * keeps its result, and is stamped with its creation time. createCopy relies on Object.clone,
 * which copies fields shallowly, so a copy shares the byte array, document and Date with the
 * original.
 */
package com.tallezo.visualmodeling.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;

import java.util.Calendar;
import java.util.Date;

public class VmAttachment implements Cloneable {


    /**
     * Categories are plain int codes from -1 to 5, and setCategory stores any int without checking
     * its range.
     */
    public static final int UNDEFINED_CATEGORY = -1;
    public static final int DOCUMENTS_CATEGORY = 0;
    public static final int CUSTOM_COMPONENTS_CATEGORY = 1;
    public static final int DATA_SETS_CATEGORY = 2;
    public static final int CAD_IMAGES_CATEGORY = 3;
    public static final int INTERNAL_CATEGORY = 4;
    public static final int OTHER_CATEGORY = 5;
        
    public static final String CUSTOM_PREFIX = "Custom:";
    public static final String PARAMETERS_SUFFIX = ".params";
    public static final String STL_SUFFIX = ".stl";
    public static final String RESULT_PREFIX = "_result";
    public static final String CSV_SUFFIX = ".csv";
    public static final String MPLD_SUFFIX = ".mpld";
    public static final String XLS_SUFFIX = ".xls";
    public static final String XLSX_SUFFIX = ".xlsx";

    public static final String STRING_TYPE = "string";

    
    public static final String ATTACHMENT_CATEGORIES_FILE = "AttachmentCategories.txt";
    
    private String _name;
    private String _ext;
    private byte[] _data;
    private VmDocumentModel _document;
    private boolean _keepResult;
    private int _category;
    private Date _timestamp;
    private String _description;
    
    public VmAttachment(String name, String ext, byte[] data,
            VmDocumentModel document) {
        _name = name;
        _ext = ext;
        _data = data;
        _document = document;
        _keepResult = true;
        _category = UNDEFINED_CATEGORY;
        _timestamp = Calendar.getInstance().getTime();
    }

    public VmDocumentModel getDocument() {
        return _document;
    }
    
    /**
     * For name "data.csv" and extension "csv", lastIndexOf(".csv") is 4, which is greater than 0,
     * so the result is "data". For name ".csv" the index is 0, so the full name is kept.
     */
    public String getShortName() {
        String shortName = _name;
        if (_name.lastIndexOf("." + _ext) > 0) {
            shortName = _name.substring(0, _name.lastIndexOf("." + _ext));
        }
        
        return shortName;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getExtension() {
        return _ext;
    }

    public void setExtension(String ext) {
        _ext = ext;
    }

    public byte[] getData() {
        return _data;
    }

    public void setData(byte[] data) {
        _data = data;
    }
    
    public int getCategory() {
        return _category;
    }
    
    public void setCategory(int category) {
        _category = category;
    }

    public void setKeepResult(boolean keep) {
        _keepResult = keep;
    }
    
    public boolean keepResult() {
        return _keepResult;
    }

    public void setTimestamp(Date date) {
        _timestamp = date;
    }
    
    public Date getTimestamp() {
        return _timestamp;
    }
    public void setDescription(String string) {
        _description = string;
    }
    
    public String getDescription() {
        return _description;
    }
    
    public String toString() {
        // This reads _data.length, so it throws NullPointerException if the data is null.
        return "Attachment: " + getName() + " (" + _data.length + ")";
    }
    
    public VmAttachment createCopy() {
        VmAttachment copy = null;
        
        try {
            // The clone is shallow, so changing the copy's byte array contents or its Date also
            // changes the original's.
            copy = (VmAttachment)clone();
        } catch (CloneNotSupportedException e) {
            WmiErrorLog.log(e);
        }
        
        return copy;
    }
}
