/*
 * Imports the canvas settings of a visual-modeling document from XML by mapping element names to
 * actions. Each action either toggles a flag on the parser or writes values into the document
 * model. The container elements ConstructMode, PlaybackMode, Cameras, Persisted, Positions and
 * Assembled set a flag on entry and clear it on exit. Child elements that are not registered are
 * resolved in getParseAction from whichever flag is set, producing camera, persisted-field,
 * position or assembled actions keyed by the element name. The construct and playback flags decide
 * which canvas info on the document receives the values. parse records the target document before
 * delegating, and every writing action does nothing while no document is recorded.
 */
package com.tallezo.visualmodeling.msg.io;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.io.WmiImportAction;
import com.tallezo.mathdoc.io.WmiImportActionProxy;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.io.xml.WmiXMLImportParser;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.model.MsgMultibodyAttribute;
import com.tallezo.visualmodeling.model.VmDocumentAttributeSet;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.msg.components.MsgCamera;
import com.tallezo.visualmodeling.msg.components.MsgOrthoFrontCam;
import com.tallezo.visualmodeling.msg.components.MsgOrthoRightCam;
import com.tallezo.visualmodeling.msg.components.MsgOrthoTopCam;
import com.tallezo.visualmodeling.msg.components.MsgPerspectiveCamera;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;

import java.io.InputStream;

import org.xml.sax.Attributes;

public class MsgCanvasInfoParser extends WmiXMLImportParser
{

    /**
     * Brackets the Cameras element: while readingCameras is true, getParseAction turns each
     * unregistered child element into a new CameraImportAction.
     */
    private class CamerasAction extends WmiImportActionProxy
    {
        @Override
        public void beginAction( WmiImportParser parser, Object attributes )
            throws WmiNoReadAccessException, WmiNoWriteAccessException
        {
            MsgCanvasInfoParser.this.readingCameras = true;
        }


        @Override
        public void endAction( WmiImportParser parser, Object attributes )
            throws WmiNoReadAccessException, WmiNoWriteAccessException
        {
            MsgCanvasInfoParser.this.readingCameras = false;
        }
    }
    
    /**
     * Created for each unregistered element inside Persisted; the element name becomes the key
     * under which that element's value attribute is stored.
     */
    private class PersistedFieldImportAction extends WmiImportActionProxy {
    	
    	private String xmlElement;
    	
    	public PersistedFieldImportAction(String xmlElement) {
    		this.xmlElement = xmlElement;
    	}

		@Override
    	public void beginAction(WmiImportParser parser, Object attributes)
    			throws WmiNoReadAccessException, WmiNoWriteAccessException {
    		// Playback is checked first, so when both mode flags are set the value goes to the
    		// playback info. When neither flag is set the value is dropped.
    		if( MsgCanvasInfoParser.this.readingPersisted && attributes instanceof Attributes && MsgCanvasInfoParser.this.docModel != null ) {
    			String value = ((Attributes) attributes).getValue("value");
    			if(MsgCanvasInfoParser.this.isPlaybackImport) {
    				MsgCanvasInfoParser.this.docModel.getPlaybackInfo().setPersistedValue(this.xmlElement, value);
    			} else if(MsgCanvasInfoParser.this.isConstuctImport) {
    				MsgCanvasInfoParser.this.docModel.getConstructInfo().setPersistedValue(this.xmlElement, value);
    			}
    		}
    	}

		@Override
    	public void endAction(WmiImportParser parser, Object attributes)
    			throws WmiNoReadAccessException, WmiNoWriteAccessException {
			return;
    	}
    }
    
    /**
     * Brackets the Persisted element by setting readingPersisted on entry and clearing it on exit;
     * that flag routes child elements to PersistedFieldImportAction.
     */
    private class PersistedAction extends WmiImportActionProxy {


		@Override
    	public void beginAction(WmiImportParser parser, Object attributes)
    			throws WmiNoReadAccessException, WmiNoWriteAccessException {
			MsgCanvasInfoParser.this.readingPersisted = true;
    	}

		@Override
    	public void endAction(WmiImportParser parser, Object attributes)
    			throws WmiNoReadAccessException, WmiNoWriteAccessException {
			MsgCanvasInfoParser.this.readingPersisted = false;
    	}
    }

    /**
     * Marks that the elements inside ConstructMode belong to the construct canvas info. The flag
     * is cleared again when the element closes.
     */
    private class ConstructAction extends WmiImportActionProxy
    {
        @Override
        public void beginAction( WmiImportParser parser, Object attributes )
            throws WmiNoReadAccessException, WmiNoWriteAccessException
        {
            MsgCanvasInfoParser.this.isConstuctImport = true;
        }


        @Override
        public void endAction( WmiImportParser parser, Object attributes )
            throws WmiNoReadAccessException, WmiNoWriteAccessException
        {
            MsgCanvasInfoParser.this.isConstuctImport = false;
        }
    }


    /**
     * The playback counterpart of ConstructAction; while its flag is set, cameras, persisted
     * values and animation settings go to the playback info.
     */
    private class PlaybackAction extends WmiImportActionProxy
    {
        @Override
        public void beginAction( WmiImportParser parser, Object attributes )
            throws WmiNoReadAccessException, WmiNoWriteAccessException
        {
            MsgCanvasInfoParser.this.isPlaybackImport = true;
        }


        @Override
        public void endAction( WmiImportParser parser, Object attributes )
            throws WmiNoReadAccessException, WmiNoWriteAccessException
        {
            MsgCanvasInfoParser.this.isPlaybackImport = false;
        }
    }
    
    /**
     * Does nothing on either end. Registering it keeps GraphicsSettings out of the flag-based
     * fallback in getParseAction, so it is never taken for a camera, persisted, position or
     * assembled entry.
     */
    private class GraphicsAction extends WmiImportActionProxy {


		@Override
    	public void beginAction(WmiImportParser parser, Object attributes)
    			throws WmiNoReadAccessException, WmiNoWriteAccessException {
			return;
    	}

		@Override
    	public void endAction(WmiImportParser parser, Object attributes)
    			throws WmiNoReadAccessException, WmiNoWriteAccessException {
			return;
    	}
    	
    }
    
    /**
     * Also a no-op; it keeps the MultibodyAttributes element out of the fallback in the same way.
     */
    private class MultibodyAttrAction extends WmiImportActionProxy {


		@Override
    	public void beginAction(WmiImportParser parser, Object attributes)
    			throws WmiNoReadAccessException, WmiNoWriteAccessException {
			return;
    	}

		@Override
    	public void endAction(WmiImportParser parser, Object attributes)
    			throws WmiNoReadAccessException, WmiNoWriteAccessException {
			return;
    	}    	
    }
    
    /**
     * Sets isPositionsAction for the span of the Positions element, so its children resolve to
     * PositionAction.
     */
    private class PositionsAction extends WmiImportActionProxy {


		@Override
    	public void beginAction(WmiImportParser parser, Object attributes)
    			throws WmiNoReadAccessException, WmiNoWriteAccessException {
			MsgCanvasInfoParser.this.isPositionsAction = true;
    	}

		@Override
    	public void endAction(WmiImportParser parser, Object attributes)
    			throws WmiNoReadAccessException, WmiNoWriteAccessException {
			MsgCanvasInfoParser.this.isPositionsAction = false;
    	}
    	
    }

    /**
     * Sets isAssembledAction for the span of the Assembled element, so its children resolve to
     * AssembleAction.
     */
    private class AssembledAction extends WmiImportActionProxy {


		@Override
    	public void beginAction(WmiImportParser parser, Object attributes)
    			throws WmiNoReadAccessException, WmiNoWriteAccessException {
			MsgCanvasInfoParser.this.isAssembledAction = true;
    	}

		@Override
    	public void endAction(WmiImportParser parser, Object attributes)
    			throws WmiNoReadAccessException, WmiNoWriteAccessException {
			MsgCanvasInfoParser.this.isAssembledAction = false;
    	}
    	
    }
    
    
    /**
     * Handles one entry inside Positions. The element name, with hyphens turned into spaces,
     * identifies the item that receives the parsed position.
     */
    private class PositionAction extends WmiImportActionProxy {
    	private String xmlElement;

    	public PositionAction(String xmlElement) {
    		this.xmlElement = xmlElement;
    	}

    	@Override
    	public void beginAction(WmiImportParser parser, Object attributes)
    			throws WmiNoReadAccessException, WmiNoWriteAccessException {
    		//Set data loaded true
    		if(MsgCanvasInfoParser.this.docModel != null) {
    			MsgCanvasInfoParser.this.docModel.setVisDataLoaded();
    		}
    		
    		// Positions are written only while the document holds WmiModelLock level 1 and its
    		// attributes are a VmDocumentAttributeSet; otherwise the entry is skipped without
    		// error.
    		if(MsgCanvasInfoParser.this.isPositionsAction && attributes instanceof Attributes && MsgCanvasInfoParser.this.docModel != null 
    				&& WmiModelLock.hasLock(MsgCanvasInfoParser.this.docModel, 1)) {
    			if(MsgCanvasInfoParser.this.docModel.getAttributes() instanceof VmDocumentAttributeSet) {
    				// Example: the value "1.5,abc,2" splits into three parts and yields {1.5, 0.0,
    				// 2.0}. A part that is not a number becomes 0 instead of aborting the import,
    				// and the array length follows the number of comma-separated parts.
    				String[] pos = ((Attributes) attributes).getValue("value").split(",");
    				float[] posF = new float[pos.length];
    				//Ensure all are numbers
    				for(int i=0; i < pos.length; i++) {
    					try {
    						posF[i] = Float.parseFloat(pos[i]);
    					} catch(NumberFormatException e) {
    						posF[i] = 0f;
    					}
    				}
    				MsgMultibodyAttribute msgattr = ((VmDocumentAttributeSet) MsgCanvasInfoParser.this.docModel.getAttributes()).getMultibodyAttribute();
    				if(msgattr != null) {
    					// Example: an element named "Link-1" is stored under the key "Link 1".
    					msgattr.setPosition(this.xmlElement.replace('-', ' '), posF);
    				}
    			}
    		}
    	}

    	@Override
    	public void endAction(WmiImportParser parser, Object attributes)
    			throws WmiNoReadAccessException, WmiNoWriteAccessException {
    		return;
    	}

    }

    
    /**
     * Handles one entry inside Assembled. It stores the entry's value attribute as a boolean under
     * the element name, with hyphens replaced by spaces.
     */
    private class AssembleAction extends WmiImportActionProxy {
    	private String xmlElement;

    	public AssembleAction(String xmlElement) {
    		this.xmlElement = xmlElement;
    	}

    	@Override
    	public void beginAction(WmiImportParser parser, Object attributes)
    			throws WmiNoReadAccessException, WmiNoWriteAccessException {
    		if(MsgCanvasInfoParser.this.isAssembledAction && attributes instanceof Attributes && MsgCanvasInfoParser.this.docModel != null 
    				&& WmiModelLock.hasLock(MsgCanvasInfoParser.this.docModel, 1)) {
    			if(MsgCanvasInfoParser.this.docModel.getAttributes() instanceof VmDocumentAttributeSet) {
    				String assemble = ((Attributes) attributes).getValue("value");
    				MsgMultibodyAttribute msgattr = ((VmDocumentAttributeSet) MsgCanvasInfoParser.this.docModel.getAttributes()).getMultibodyAttribute();
    				if(msgattr != null) {
    					// Boolean.parseBoolean yields true only for "true", in any letter case;
    					// any other text, or a missing attribute, gives false.
    					msgattr.setAssembled(this.xmlElement.replace('-', ' '), Boolean.parseBoolean(assemble));
    				}
    			}
    		}
    	}

    	@Override
    	public void endAction(WmiImportParser parser, Object attributes)
    			throws WmiNoReadAccessException, WmiNoWriteAccessException {
    		return;
    	}

    }

    
    /**
     * Sets interpolation on the animation controller of the active mode's canvas info. Here
     * construct mode is checked before playback, and a null canvas info is skipped.
     */
    private class AnimationControllerAction extends WmiImportActionProxy {

		@Override
    	public void beginAction(WmiImportParser parser, Object attributes)
    			throws WmiNoReadAccessException, WmiNoWriteAccessException {
    		if( MsgCanvasInfoParser.this.docModel != null && attributes instanceof Attributes && 
    				WmiModelLock.hasLock(MsgCanvasInfoParser.this.docModel, 1) ) {
    			// A missing interpolating attribute, or any text other than "true", means false.
    			boolean interpolating = Boolean.parseBoolean(((Attributes) attributes).getValue("interpolating"));
    			if(MsgCanvasInfoParser.this.isConstuctImport) {
    				if(MsgCanvasInfoParser.this.docModel.getConstructInfo() != null)
    					MsgCanvasInfoParser.this.docModel.getConstructInfo().getAnimationController().setInterpolating(interpolating);
    			} else if(MsgCanvasInfoParser.this.isPlaybackImport) {
    				if(MsgCanvasInfoParser.this.docModel.getPlaybackInfo() != null)
    					MsgCanvasInfoParser.this.docModel.getPlaybackInfo().getAnimationController().setInterpolating(interpolating);
    			}
    		}
    	}

		@Override
    	public void endAction(WmiImportParser parser, Object attributes)
    			throws WmiNoReadAccessException, WmiNoWriteAccessException {
			return;
    	}
    }

    
    /**
     * Builds one camera for each element inside Cameras. The type attribute picks the concrete
     * camera class, and the camera is added to the canvas info of the active mode.
     */
    private class CameraImportAction implements WmiImportAction
    {

        public void beginAction( WmiImportParser parser, Object attributesObject )
            throws WmiNoReadAccessException, WmiNoWriteAccessException
        {
            if( attributesObject instanceof Attributes )
            {
                Attributes attributes = (Attributes)attributesObject;

                // valueOf needs the type attribute to match a CameraType constant name exactly. An
                // unknown name throws IllegalArgumentException, and a missing attribute throws
                // NullPointerException.
                MsgCamera.CameraType type = MsgCamera.CameraType.valueOf( attributes.getValue( "type" ) ); //$NON-NLS-1$
                MsgCamera camera = null;
                MsgCanvasInfo canvasInfo = null;
                if( MsgCanvasInfoParser.this.docModel != null ) {
                	// Playback takes precedence when both flags are set. With neither flag set,
                	// canvasInfo stays null and no camera is built.
                	if(MsgCanvasInfoParser.this.isPlaybackImport) {
                		canvasInfo = MsgCanvasInfoParser.this.docModel.getPlaybackInfo();
                	} else if (MsgCanvasInfoParser.this.isConstuctImport) {
                		canvasInfo = MsgCanvasInfoParser.this.docModel.getConstructInfo();
                	}
                }
                if(canvasInfo != null){
                    switch( type )
                    {
                        case PERSPECTIVE_VIEW :
                            camera = new MsgPerspectiveCamera(attributes, canvasInfo);
                            break;

                        case FRONT_VIEW :
                            camera = new MsgOrthoFrontCam(attributes, canvasInfo);
                            break;

                        case TOP_VIEW :
                            camera = new MsgOrthoTopCam(attributes, canvasInfo);
                            break;

                        case RIGHT_VIEW :
                            camera = new MsgOrthoRightCam(attributes, canvasInfo);
                            break;
                        // Any other CameraType value leaves camera null, so nothing is added.
                        default:
	                        break;
                    }
                }
                if(camera != null && MsgCanvasInfoParser.this.docModel != null && canvasInfo != null) {
                	// The camera is registered under its type and then given its canvas info.
                	canvasInfo.addCamera(type, camera);
                	camera.setCanvasInfo(canvasInfo);
                }
            }
        }


        public void endAction( WmiImportParser parser, Object attributes )
            throws WmiNoReadAccessException, WmiNoWriteAccessException
        {
        }

    }

    /**
     * Set only by parse. It stays null when the model passed in is not a VmDocumentModel, which
     * turns every writing action into a no-op.
     */
    private VmDocumentModel docModel;
    /**
     * The mode and section flags are set and cleared by the bracketing actions. They are read both
     * by the child actions and by getParseAction when it picks a fallback.
     */
    private boolean isConstuctImport = false;
    private boolean isPlaybackImport = false;
    private boolean readingCameras = false;
    private boolean readingPersisted = false;
    private boolean isAssembledAction = false;
    private boolean isPositionsAction = false;


    /**
     * Registers the fixed element names; any other name gets its action from the fallback in
     * getParseAction.
     */
    @Override
    protected void hashActions()
    {
        addAction( "GraphicsSettings", new GraphicsAction() );
        addAction( "ConstructMode", new ConstructAction() );
        addAction( "PlaybackMode", new PlaybackAction() );
        addAction( "Cameras", new CamerasAction() );
        addAction( "Persisted", new PersistedAction() );
        addAction( "MultibodyAttributes", new MultibodyAttrAction() );
        addAction( "Positions", new PositionsAction() );
        addAction( "Assembled", new AssembledAction() );
        addAction( "Animation", new AnimationControllerAction() );
    }


    /**
     * Has no body, so text content is ignored; imported values arrive only through element
     * attributes.
     */
    public void defineTextContent( String text ) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    }


    /**
     * Has no body; values are written into the model as each element begins, so nothing is held
     * back to flush.
     */
    public void flush()
    {
    }


    @Override
    public WmiImportAction getParseAction( String eventName )
    {
        WmiImportAction action = super.getParseAction( eventName );

        // The fallback order matters when flags overlap: cameras, then persisted, then positions,
        // then assembled. Example: an element "Link-1" inside Positions becomes
        // PositionAction("Link-1"). With no flag set the result stays null.
        if( action == null )
        {
            if( this.readingCameras )
            {
                action = this.new CameraImportAction();
            }else if( this.readingPersisted )
            {
            	action = this.new PersistedFieldImportAction(eventName);
            } else if(this.isPositionsAction) {
            	action = this.new PositionAction(eventName);
            } else if(this.isAssembledAction) {
            	action = this.new AssembleAction(eventName);
            }
        }

        return action;
    }


    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.io.xml.WmiXMLImportParser#parse(java.io.InputStream, com.tallezo.mathdoc.model.WmiCompositeModel, int)
     */
    @Override
    public boolean parse( InputStream input, WmiCompositeModel model, int format )
            throws WmiParseException, WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        if( model instanceof VmDocumentModel )
        {
            // The document is recorded before super.parse, so the actions fired during parsing can
            // reach it.
            this.docModel = (VmDocumentModel)model;
        }
        return super.parse( input, model, format );
    }

}
