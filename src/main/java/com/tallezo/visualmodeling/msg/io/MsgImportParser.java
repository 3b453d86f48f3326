/*
 * Restores view settings from XML written in MsgFormatter's format into a VmDocumentModel.
 * hashActions registers one action for the Cameras element and one FieldImportAction per known
 * persisted field name; each FieldImportAction copies the element's value attribute into both the
 * construct and playback canvas infos. CamerasImportAction raises the shared readingCameras flag
 * while inside Cameras. During that time getParseAction gives every element the base parser has no
 * action for to a new CameraImportAction, which builds one camera per canvas info from that
 * element's attributes. Text content and flush are ignored, so all data comes from element
 * attributes.
 */
package com.tallezo.visualmodeling.msg.io;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportAction;
import com.tallezo.mathdoc.io.WmiImportActionProxy;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.io.xml.WmiXMLImportParser;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.msg.components.MsgCamera;
import com.tallezo.visualmodeling.msg.components.MsgOrthoFrontCam;
import com.tallezo.visualmodeling.msg.components.MsgOrthoRightCam;
import com.tallezo.visualmodeling.msg.components.MsgOrthoTopCam;
import com.tallezo.visualmodeling.msg.components.MsgPerspectiveCamera;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;

import org.xml.sax.Attributes;

public class MsgImportParser extends WmiXMLImportParser {

    /**
     * Cameras are only added when this is non-null; field values are written to it without a
     * check.
     */
    private VmDocumentModel docModel = null;
    /**
     * Shared with the inner actions. It is true only between the begin and end of the Cameras
     * element.
     */
    private boolean readingCameras = false;

    public MsgImportParser(VmDocumentModel docModel) {
        this.docModel = docModel;
    }

    /**
     * The base lookup runs first, so a registered name keeps its own action even inside Cameras. A
     * fresh CameraImportAction is made for each unmatched element.
     */
    public WmiImportAction getParseAction(String s) {
        WmiImportAction action = super.getParseAction(s);
        if (readingCameras && action == null) {
            action = new CameraImportAction();
        }

        return action;
    }

    public void flush() {

    }

    /**
     * Left empty because this format carries its values in attributes, not in element text.
     */
    public void defineTextContent(String text) throws WmiNoReadAccessException, WmiNoWriteAccessException {

    }

    /**
     * Each field name is both the element name and the persisted-map key it restores.
     */
    protected void hashActions() {
        addAction("Cameras", new CamerasImportAction());
        addAction("axisVisibility", new FieldImportAction("axisVisibility"));
        addAction("gridVisibility", new FieldImportAction("gridVisibility"));
        addAction("trace", new FieldImportAction("trace"));
        addAction("force", new FieldImportAction("force"));
        addAction("ballStick", new FieldImportAction("ballStick"));
        addAction("userGraphics", new FieldImportAction("userGraphics"));
        addAction("PanTrack", new FieldImportAction("PanTrack"));
        addAction("active", new FieldImportAction("active"));
    }

    /**
     * This action only toggles the flag; the camera elements nested inside are handled through
     * getParseAction.
     */
    private class CamerasImportAction extends WmiImportActionProxy {

        public CamerasImportAction() {
            super();
        }

        public void beginAction(WmiImportParser parser, Object data) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            readingCameras = true;
        }

        public void endAction(WmiImportParser parser, Object data) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            readingCameras = false;
        }

    }

    private class CameraImportAction implements WmiImportAction {

        public CameraImportAction() {
            super();
        }

        public void beginAction(WmiImportParser parser, Object data) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            if (data instanceof Attributes) {
                Attributes attributes = (Attributes) data;
                String cameraType = attributes.getValue("type");

                // The type attribute must name a MsgCamera.CameraType constant. valueOf throws
                // IllegalArgumentException for any other name and NullPointerException when the
                // attribute is missing.
                MsgCamera.CameraType ct = MsgCamera.CameraType.valueOf(cameraType);
                MsgCamera playbackCam = null;
                MsgCamera constructCam = null;
                MsgCanvasInfo playbackInfo = null;
                MsgCanvasInfo constructInfo = null;

                if (docModel != null) {
                    playbackInfo = docModel.getPlaybackInfo();
                    constructInfo = docModel.getConstructInfo();
                }

                // cameras are only created when both canvas infos are available
                if (playbackInfo != null && constructInfo != null) {
                    // Two separate cameras are built from the same attributes, one bound to each
                    // canvas info, so the two modes never share a camera instance.
                    switch (ct) {
                        case PERSPECTIVE_VIEW:
                            playbackCam = new MsgPerspectiveCamera(attributes, playbackInfo);
                            constructCam = new MsgPerspectiveCamera(attributes, constructInfo);
                            break;
                        case FRONT_VIEW:
                            playbackCam = new MsgOrthoFrontCam(attributes, playbackInfo);
                            constructCam = new MsgOrthoFrontCam(attributes, constructInfo);
                            break;
                        case TOP_VIEW:
                            playbackCam = new MsgOrthoTopCam(attributes, playbackInfo);
                            constructCam = new MsgOrthoTopCam(attributes, constructInfo);
                            break;
                        case RIGHT_VIEW:
                            playbackCam = new MsgOrthoRightCam(attributes, playbackInfo);
                            constructCam = new MsgOrthoRightCam(attributes, constructInfo);
                            break;
                    }
                }

                // A camera type with no case above leaves both cameras null, and then nothing is
                // added. Otherwise each info stores its camera under the same type key.
                if (playbackCam != null && constructCam != null) {
                    docModel.getPlaybackInfo().addCamera(ct, playbackCam);
                    docModel.getConstructInfo().addCamera(ct, constructCam);
                }

            }
        }

        public void endAction(WmiImportParser parser, Object data) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        }
    }

    /**
     * Restores one persisted setting, named by canvasInfoKey, into both canvas infos.
     */
    private class FieldImportAction extends WmiImportActionProxy {

        private String canvasInfoKey;

        public FieldImportAction(String key) {
            this.canvasInfoKey = key;
        }

        public void beginAction(WmiImportParser parser, Object data) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            if (data instanceof Attributes) {
                Attributes attributes = (Attributes) data;
                // The value is stored as its string text, so a Boolean written by MsgFormatter
                // comes back as "true" or "false". A missing attribute stores null.
                String value = attributes.getValue(MsgFormatter.VALUE_ATTRIBUTE);
                docModel.getConstructInfo().setPersistedValue(canvasInfoKey, value);
                docModel.getPlaybackInfo().setPersistedValue(canvasInfoKey, value);
            }
        }

        public void endAction(WmiImportParser parser, Object data) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        }
    }


}
