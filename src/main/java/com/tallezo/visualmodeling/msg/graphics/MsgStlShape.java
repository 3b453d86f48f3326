/*
 * Shows a mesh loaded from an STL attachment of the document and animates it from simulation
 * results. buildGeometry finds the attachment named by the shape's Image visualization parameter
 * and imports it into a TriMesh. It then applies the scale and color parameters and attaches the
 * mesh under this node, and this node under the parent. buildController reads the initial
 * position, angles and rotation type and bakes them into keyframes built from the inherited time,
 * rotation, position and scale arrays. The STL offset, angles, rotation type and scale are kept in
 * fields, so the setters and updateImage can put them on the mesh whenever one is loaded.
 */
package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.math.Matrix3f;
import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.scene.Node;
import com.jme.scene.TriMesh;
import com.jme.scene.state.RenderState;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.connection.simulation.VmSimulation;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.msg.components.MsgMaterials;
import com.tallezo.visualmodeling.msg.controller.MsgSpatialTransformer;
import com.tallezo.visualmodeling.msg.io.StlImporter;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Meant to display a STL file
 */
public class MsgStlShape extends MsgColoredNode {
	
	private static final long serialVersionUID = 6079075052746076020L;
	private static final String RESOURCE_PATH  = "com.tallezo.visualmodeling.msg.graphics.resources.VmGraphics";
	
	/**
     * The simulation data associated with this shape
     */
    protected VmSimulation _simulation;
    
    /**
     * The document model where this node exists
     */
    protected VmDocumentModel _docModel;
    
    /**
     * The imported mesh; null before loading, after release, or when the importer returns null,
     * and every setter checks it before touching the mesh.
     */
    private TriMesh _image;
    
    
    /**
     * Offset of the mesh in this node's frame; the setters and updateImage put it on the mesh's
     * local translation, while buildController adds it, rotated by each frame's orientation, to
     * the keyframe positions.
     */
    protected Vector3f stlTranslation = new Vector3f(0f,0f,0f);
    /**
     * Three angles combined by MsgViewUtil.composeRotation in the order given by stlRotateType; it
     * stays length 3 because setStlRotationAngles copies only the first three values.
     */
    protected float[] stlRotationAngles = new float[]{0f,0f,0f};
    
    /**
     * Default rotation type, replaced in buildController when the RotType parameter is present.
     */
    protected MsgViewUtil.RotationType stlRotateType = new MsgViewUtil.RotationType(1, 2, 3);
	
	/**
	 * Uniform scale on the mesh; buildGeometry resets it to 1 before reading the scale parameter.
	 */
	protected float stlScale = 1;
	
	/**
	 * @param name
	 */
	public MsgStlShape(String name) {
		// Leaves _simulation and _docModel null; buildGeometry dereferences both, so they must be
		// set before it runs.
		super(name);
	}
	
	/**
     * @param name
     */
    protected MsgStlShape(String name, VmSimulation sim, VmDocumentModel docModel) {
        super(name);
        this._simulation = sim;
        this._docModel = docModel;
    }
    
    
    @SuppressWarnings("unused")
	protected void setShape(TriMesh image) {
    	this._image = image;
    }
    
    @SuppressWarnings("unused")
	protected TriMesh getShape() {
    	return this._image; 
    }
    
    /**
     * Builds the geometry from the STL attachment
     */
    public void buildGeometry(Node parent) {
    	// The Image parameter must be present; its data names the attachment, possibly wrapped in
    	// double quotes.
    	String filename = _simulation.getVisualizationParameter(name + ".Image").getData();
		// Strip quotes
    	if (filename.startsWith("\"") && filename.endsWith("\"") && filename.length() >= 2) {
    		// The length check keeps a lone quote character from being stripped; a quoted value
    		// such as "part.stl" becomes part.stl.
    		filename = filename.substring(1, filename.length() - 1);
    	}
    	
    	boolean stlFile = false;
    	VmAttachment vmatt = _docModel.getAttachment(filename);
    	// When no attachment has this name, the method does nothing, shows no dialog and leaves
    	// the node unattached.
    	if(vmatt != null){
    		byte[] data=vmatt.getData();
    		try {
    			this._image = StlImporter.loadStl(new ByteArrayInputStream(data),this.name + "-image");
    		
    			// A null result from the importer returns silently, without the error dialog and
    			// without attaching this node to the parent.
    			if(_image == null) {
    				return;
    			}
    			
    			_image.setModelBound(new BoundingBox());
                _image.updateModelBound();
                
                // The scale read here is stored in the field, so updateImage applies it to a
                // reloaded mesh as well.
                stlScale = 1;
                Dag scaleParam = _simulation.getVisualizationParameter(name + ".scale");
                Dag colorIndexParam = _simulation.getVisualizationParameter(name + ".color");
                if(scaleParam != null) {
                	stlScale = DagUtil.parseFloat(scaleParam);
                }
            	if(colorIndexParam != null) {
                	this._colorIndex = DagUtil.parseInt(colorIndexParam);
                	// getRenderStates pushes the new color into this node's material.
                	getRenderStates();
                }
            	
            	// The scale goes on the mesh rather than the node, so scale keyframes that
            	// buildController puts on this node multiply with it.
            	_image.setLocalScale(stlScale);
            	this.attachChild(_image);
            	// The node joins the scene only after a successful import.
            	parent.attachChild(this);
            	stlFile = true;
    		} catch (IOException e) {
    			WmiErrorLog.log(e);
			}
    		// stlFile is still false only when the import threw, so the dialog appears just for
    		// that case.
    		if(!stlFile) {
    			VmMessageDialog debugMsgDialog = new VmMessageDialog(RESOURCE_PATH);
    			debugMsgDialog.setMessageType(102);
    			debugMsgDialog.setOptionType(0);
    			debugMsgDialog.setMessage("STLImportErrorMsg", filename);
    			debugMsgDialog.setTitle("STLImportErrorTitle");
    			debugMsgDialog.show();
    		}
    	} 
    	
    }
    
    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.msg.graphics.MsgColoredNode#setBallRadius(float)
     */
    public void setBallRadius(float radius) {
                
    }
        
    
    /* (non-Javadoc)
     * @see com.jme.scene.Spatial#getRenderStateList()
     */
    public RenderState[] getRenderStates() {
        // _colorIndex is read as packed RGB with alpha ignored; the color is set on this node's
        // material and the node's own render state list is returned.
        MsgMaterials.setColor(this, new Color(this._colorIndex, false));
        return this.renderStateList;
    }

    /**
     * @return the visibility attribute name used to make this node visible
     * or not visible.
     */
    public String getVisibilityAttribute() {
        return "ExplictVisible";
    }
    
    /**
     * Release the resources used by this obj
     */
    public void release() {
        // References are dropped before the superclass releases the rest.
        this._docModel = null;
        this._simulation = null;
        this._image = null;
                        
        super.release();
    }
    
    public Vector3f getStlTranslation() {
    	// A copy is returned so callers cannot change the stored offset; getStlRotationAngles
    	// copies for the same reason.
    	return new Vector3f(this.stlTranslation);
    }
    
    public float[] getStlRotationAngles(){
    	return new float[]{stlRotationAngles[0],stlRotationAngles[1],stlRotationAngles[2]};
    }
    
    /**
     * Set a fixed local translation and apply it to the model.
     * Does NOT increment
     * @param x
     * @param y
     * @param z
     */
    public void setStlTranslation(float x, float y, float z) {
    	stlTranslation.x = x;
        stlTranslation.y = y;
        stlTranslation.z = z;
    	if(_image != null) {
    		// A clone is passed so the mesh holds its own vector, and later changes to the field
    		// reach the mesh only through these setters.
    		_image.setLocalTranslation(stlTranslation.clone());
    	}
    }
    
    /**
     * Increment the STL local translation, rather than replacing it.
     * @param x
     * @param y
     * @param z
     */
    public void incrementStlTranslation(float x, float y, float z) {
    	// For example, an offset of (1,0,0) incremented by (0,2,0) becomes (1,2,0).
    	stlTranslation.x += x;
        stlTranslation.y += y;
        stlTranslation.z += z;
    	if(_image != null) {
    		_image.setLocalTranslation(stlTranslation.clone());
    	}
    }
    
    public void setStlRotationAngles(float[] rotArray) {
    	// Null or short arrays leave the angles unchanged; values after index 2 are ignored.
    	if(rotArray == null) {
    		return;
    	}
    	if(rotArray.length < 3){
    		return;
    	}
    	stlRotationAngles[0]=rotArray[0];
    	stlRotationAngles[1]=rotArray[1];
    	stlRotationAngles[2]=rotArray[2];
    	if(_image != null) {
    		_image.setLocalRotation(MsgViewUtil.composeRotation(stlRotationAngles,stlRotateType));
    	}
    }
    
    public void buildController() {
    	// Nothing is built when time is null; otherwise rotation, position and scale, where
    	// present, need at least time.length rows, each rotation row holding nine matrix entries.
    	if(time != null) {
            // One transformed object, this node, registered at index 0 with parent index -1.
            MsgSpatialTransformer cont = new MsgSpatialTransformer(1, false);
            cont.setObject(this, 0, -1);
            float[] initPosition = {0f,0f,0f};
            float[] initRotations;
            // These parameters overwrite the stored offset and angles whenever present, replacing
            // values set earlier through the setters.
            Dag initPosDag = _simulation.getVisualizationParameter(name + ".InitPos");
            if(initPosDag != null) {
        		initPosition = MsgViewUtil.getDagTriple(initPosDag);
            	this.stlTranslation.x = initPosition[0];
            	this.stlTranslation.y = initPosition[1];
            	this.stlTranslation.z = initPosition[2];
        	}
            Dag initAngleDag =_simulation.getVisualizationParameter(name + ".InitAng");
        	if(initAngleDag != null) {
        		initRotations =  MsgViewUtil.getDagTriple(initAngleDag);
        		this.stlRotationAngles[0]=initRotations[0];
        		this.stlRotationAngles[1]=initRotations[1];
        		this.stlRotationAngles[2]=initRotations[2];
        	}
        	Dag rotTypeDag = _simulation.getVisualizationParameter(name + ".RotType");
        	if(rotTypeDag != null) {
        		float[] rotType = MsgViewUtil.getDagTriple(rotTypeDag);
        		stlRotateType = MsgViewUtil.parseRotType(rotType);
        	}
        	
        	// The STL rotation is composed once and reused for every keyframe.
        	Quaternion rotationAngles = MsgViewUtil.composeRotation(stlRotationAngles,stlRotateType);
        	
            for (int i = 0; i < time.length; i++) {
                // Starts as the identity, so when rotation is null the offset is added unrotated.
                Matrix3f msgRot = new Matrix3f();
                
                if (rotation != null) {
                    Quaternion rotQ = new Quaternion();
                    rotQ.fromRotationMatrix(rotation[i][0],rotation[i][1],rotation[i][2],
                            rotation[i][3],rotation[i][4],rotation[i][5],rotation[i][6],rotation[i][7],rotation[i][8]);
                    
                    // The product is frame rotation times STL rotation, so the STL angles act in
                    // the body frame before the frame orientation is applied.
                    rotQ.multLocal(rotationAngles);
                    
                    cont.setRotation(0, time[i], rotQ);
                    msgRot.copy(new Matrix3f(rotation[i][0],rotation[i][1],rotation[i][2],
                            rotation[i][3],rotation[i][4],rotation[i][5],rotation[i][6],rotation[i][7],rotation[i][8]));
                }
                if (position != null) {
                	// Offset the position by the STL translation rotated into the frame
                	Vector3f transl = msgRot.mult(stlTranslation);
                	
                	// For example, a frame rotated 90 degrees about z turns an offset of (1,0,0)
                	// into (0,1,0), so a frame at (2,0,0) gets the keyframe position (2,1,0).
                	float x = position[i][0] + transl.x;
                	float y = position[i][1] + transl.y;
                	float z = position[i][2] + transl.z;
                	Vector3f translatedPos = new Vector3f(x,y,z);
                    cont.setPosition(0, time[i], translatedPos);
                }
                if (scale != null) {
                    cont.setScale(0, time[i], scale[i]);
                }
            }
            addController(cont);
        }
    }

	public void setStlRotationType(MsgViewUtil.RotationType stlRotateType) {
		this.stlRotateType =  stlRotateType;
		if((this.stlRotationAngles != null)&&(this._image !=null)){
			this._image.setLocalRotation(MsgViewUtil.composeRotation(this.stlRotationAngles,this.stlRotateType));
		}	
	}

	public void updateImage(VmAttachment att) {
		byte[] data=att.getData();
		try {
			// Replaces the current mesh; a null result leaves _image null, so later setters skip
			// the mesh.
			this._image = StlImporter.loadStl(new ByteArrayInputStream(data), getName() + "-image");
		
			if(_image == null) {
				return;
			}
												
        	// Uses the stlScale field, which is 1 unless buildGeometry read a scale or setStlScale
        	// was called.
        	_image.setLocalScale(stlScale);
        	_image.setLocalTranslation(stlTranslation);
        	// Reapplies the stored offset, angles and rotation type so the reloaded mesh keeps the
        	// same placement.
        	_image.setLocalRotation(MsgViewUtil.composeRotation(stlRotationAngles,stlRotateType));
        	
        	_image.setModelBound(new BoundingBox());
            _image.updateModelBound();
            
        	this.attachChild(_image);
        	
        	// Reapplies the stored color to the node's material.
        	getRenderStates();
            
		} catch (IOException e) {
			WmiErrorLog.log(e);
		}
		
	}

	public void setStlScale(float stlScale) {
		this.stlScale = stlScale;
    	if(_image !=null ) {
        	_image.setLocalScale(stlScale);
    	}
		
	}
	
}
