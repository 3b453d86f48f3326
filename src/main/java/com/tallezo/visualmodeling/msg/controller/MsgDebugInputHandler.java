/*
 * Lets a developer inspect the jME scene graph from the keyboard. When the debug flag is set at
 * construction, keys are bound to actions that print scene-graph trees, spatial details, cameras
 * and GL driver strings to standard output, and that move a shared "walker" cursor through the
 * graph. The walker lives in one static SpatialContainer, so the arrow-key helpers, the dump
 * methods that mark it, and other classes reading it through getWalkerSpatial all see the same
 * position. Static helpers for bounding volumes, cameras and console output can also be called
 * from outside, without a handler instance.
 */
package com.tallezo.visualmodeling.msg.controller;

import com.jme.bounding.BoundingBox;
import com.jme.bounding.BoundingCapsule;
import com.jme.bounding.BoundingSphere;
import com.jme.bounding.BoundingVolume;
import com.jme.bounding.OrientedBoundingBox;
import com.jme.input.InputHandler;
import com.jme.input.KeyBindingManager;
import com.jme.input.KeyInput;
import com.jme.input.action.InputAction;
import com.jme.input.action.InputActionEvent;
import com.jme.math.Vector3f;
import com.jme.renderer.Camera;
import com.jme.renderer.ColorRGBA;
import com.jme.scene.Line;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.state.MaterialState;
import com.jme.scene.state.RenderState;
import com.jme.system.DisplaySystem;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmConsolePanel;
import com.tallezo.visualmodeling.msg.components.MsgCamera;
import com.tallezo.visualmodeling.msg.components.MsgNode;
import com.tallezo.visualmodeling.msg.components.MsgOrthographicCamera;
import com.tallezo.visualmodeling.msg.components.MsgPerspectiveCamera;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;
import com.tallezo.visualmodeling.msg.util.SceneMonitorProxy;
import com.tallezo.visualmodeling.msg.view.MsgConstructView;
import com.tallezo.visualmodeling.msg.graphics.MsgStlShape;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmSelection;

import java.awt.Color;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Keyboard reader for debugging purposes.
 */
public class MsgDebugInputHandler extends InputHandler
{
    /**
     * Trigger command names. The same string must be passed to both keyBindingManager.set and
     * addAction in createActions, because that shared name is how a key press reaches its action.
     */
    private final static String DEBUG_BUTTON_1 = "debugButton1";
    private final static String DEBUG_BUTTON_2 = "debugButton2";
    private final static String DEBUG_BUTTON_3 = "debugButton3";
    private final static String DEBUG_BUTTON_4 = "debugButton4";
    
    /**
     * The value of each of these constants is only a lookup key and never appears in the output,
     * so renaming one is safe as long as both uses in createActions change together.
     */
    private final static String TOGGLE_GEOMETRY_DEBUG = "toggleGeometryDebug";
    private final static String DEBUG_MENU = "debugMenu";
    private final static String WALK_SCENE_GRAPH_UP = "walkSceneGraphDebugUp";
    private final static String WALK_SCENE_GRAPH_DOWN = "walkSceneGraphDebugDown";
    private final static String WALK_SCENE_GRAPH_LEFT = "walkSceneGraphDebugLeft";
    private final static String WALK_SCENE_GRAPH_RIGHT = "walkSceneGraphDebugRight";
    private final static String DEBUG_DUMP_NODE = "debugDumpNode";
    private final static String DUMP_GL_INFO = "dumpGLInfo";
    private final static String DUMP_CAMERAS = "dumpCameras";
    private final static String SIMPLE_DUMP_SCENE_GRAPH = "simpleDumpSceneGraph";
    private final static String SIMPLE_DUMP_WALKER_SUB_GRAPH = "simpleDumpWalkerSubGraph";
    
    private final static String SHOW_SCENE_MONITOR = "showSceneMonitor";
    
    
    
    /**
     * Graphical debug state. Only toggleGeometryDebug changes it, and other code reads it through
     * isDebug(); it is static, so it is shared by every handler instance.
     */
    private static boolean isDebug = false;
    
    
    /**
     * The walker cursor shared by all instances and all static helpers. A null spatial inside it
     * means the walker has not started, and the next arrow key will place it at the msimNode child
     * of the root.
     */
    private static SpatialContainer walkerSpatial = new SpatialContainer();
    
    /**
     * Scene root passed to the constructor. The actions read this field when a key is pressed, not
     * when they are created, so assigning it after createActions still works.
     */
    private Node rootNode = null;

    /**
     * Flag to enable/disable all debugging features.
     */
    private static boolean superSecretDebugMode = false;
    
    
    /**
     * One indent level, four spaces. simpleDumpSpatial repeats it depth times, and the debug menu
     * uses it to indent each entry.
     */
    private static String indentStr = "    ";
    
    /**
     * Mutable holder for the walker position. The static walker methods take it as a parameter and
     * move the cursor by calling setSpatial on it, because a static method cannot reassign the
     * caller's reference.
     */
    public static class SpatialContainer
    {
        private Spatial spatial = null;
        
        

        public Spatial getSpatial()
        {
            return spatial;
        }

        public void setSpatial( Spatial spatial )
        {
            this.spatial = spatial;
        }
        
    }
    
    /**
     * Registers the key actions first and then stores the root. This order is fine because no
     * action reads rootNode until a key is actually pressed.
     */
    public MsgDebugInputHandler( Node rootNode )
    {
        super();
        
        createActions();

        this.rootNode = rootNode;
    }

    private void createActions()
    {
        // All bindings go into the single global KeyBindingManager, so a key bound here can
        // collide with the same key bound by other handlers that use that manager.
        KeyBindingManager keyBindingManager = KeyBindingManager.getKeyBindingManager();
        
        
        // No binding is made unless this static flag is already true when the constructor runs.
        // Setting it later does not add keys to a handler that already exists.
        if ( superSecretDebugMode )
        {
            // --------D E B U G ---------

            // ---  Debug Menu
            keyBindingManager.set(DEBUG_MENU, KeyInput.KEY_SLASH);
            // The false argument makes the action fire once per key press rather than repeatedly
            // while the key is held. This matters for the walker keys, where one press should move
            // exactly one step.
            addAction(new debugMenu(), DEBUG_MENU, false);
            
            keyBindingManager.set(TOGGLE_GEOMETRY_DEBUG, KeyInput.KEY_U );
            addAction( new toggleGeometryDebug(), TOGGLE_GEOMETRY_DEBUG, false );
            
            keyBindingManager.set(WALK_SCENE_GRAPH_UP, KeyInput.KEY_UP );
            addAction( new sceneGraphWalkerUp(), WALK_SCENE_GRAPH_UP, false );
            keyBindingManager.set(WALK_SCENE_GRAPH_DOWN, KeyInput.KEY_DOWN );
            addAction( new sceneGraphWalkerDown(), WALK_SCENE_GRAPH_DOWN, false );
            keyBindingManager.set(WALK_SCENE_GRAPH_RIGHT, KeyInput.KEY_RIGHT );
            addAction( new sceneGraphWalkerRight(), WALK_SCENE_GRAPH_RIGHT, false );
            keyBindingManager.set(WALK_SCENE_GRAPH_LEFT, KeyInput.KEY_LEFT );
            addAction( new sceneGraphWalkerLeft(), WALK_SCENE_GRAPH_LEFT, false );
            
            keyBindingManager.set(DEBUG_DUMP_NODE, KeyInput.KEY_X );
            addAction( new DumpSpatial(), DEBUG_DUMP_NODE, false );
            
            keyBindingManager.set(DUMP_GL_INFO, KeyInput.KEY_G );
            addAction( new DumpGLInfo(), DUMP_GL_INFO, false );
            
            keyBindingManager.set(DUMP_CAMERAS, KeyInput.KEY_C );
            addAction( new DumpCameras(), DUMP_CAMERAS, false );

            keyBindingManager.set(SIMPLE_DUMP_SCENE_GRAPH, KeyInput.KEY_S );
            addAction( new SimpleDumpSceneGraph(), SIMPLE_DUMP_SCENE_GRAPH, false );

            keyBindingManager.set(SIMPLE_DUMP_WALKER_SUB_GRAPH, KeyInput.KEY_W );
            addAction( new SimpleDumpWalkerSubGraph(), SIMPLE_DUMP_WALKER_SUB_GRAPH, false );
            
            keyBindingManager.set(DEBUG_BUTTON_1, KeyInput.KEY_1 );
            addAction( new debugFunction1(), DEBUG_BUTTON_1, false );
            
            keyBindingManager.set(DEBUG_BUTTON_2, KeyInput.KEY_2 );
            addAction( new debugFunction2(), DEBUG_BUTTON_2, false );
            
            keyBindingManager.set(DEBUG_BUTTON_3, KeyInput.KEY_3 );
            addAction( new debugFunction3(), DEBUG_BUTTON_3, false );
            
            keyBindingManager.set(DEBUG_BUTTON_4, KeyInput.KEY_4 );
            addAction( new debugFunction4(), DEBUG_BUTTON_4, false );
        }
    }

    /**
     * Reports the state changed by the U key (toggleGeometryDebug). It starts false and is shared
     * by all instances.
     */
    public static boolean isDebug()
    {
        return isDebug;
    }

    /**
     * Returns null until an arrow key has started the walker, and again after toggleGeometryDebug
     * turns debug mode off.
     */
    public static Spatial getWalkerSpatial()
    {
        return walkerSpatial.getSpatial();
    }
    
    /* Move the walker to the first child of the current node. */
    private static void sceneGraphWalkerDown( SpatialContainer walker, Node rootNode )
    {
        // The start node is looked up by name on every call. If the root has no child named
        // msimNode, the walker stays null and the next arrow press tries again.
        Spatial msimRoot = rootNode.getChild( "msimNode" );

        Spatial currentNode = walker.getSpatial();
        // The very first arrow press of any direction only places the walker at msimNode, without
        // printing that node's details.
        if ( currentNode == null )
        {
            // Start scene walker at the msgSimulationNode.
            System.out.println("Start scene walker: @ msimNode");
            walker.setSpatial( msimRoot );
        }
        else if ( currentNode instanceof Node )
        {
            // Only recurse Nodes.
            System.out.println("DOWN to:");
            
            // Get all of the kids.  Dump.
            if 
            ( 
                ((Node)currentNode).getChildren() == null ||
                ((Node)currentNode).getChildren().isEmpty()
            )
            {
                System.out.println( "Can't go DOWN:  No kids." );
                System.out.println("Still at: " + currentNode );
            }
            else
            {
                // DOWN always enters at index 0. Reaching a later child needs DOWN followed by
                // RIGHT presses; for example, with children [A, B, C], DOWN then RIGHT twice lands
                // on C.
                Spatial nextCurrentNode = ( (Node)currentNode ).getChild( 0 );
                
                if ( nextCurrentNode != null )
                {
                    walker.setSpatial( nextCurrentNode );
                    simpleDumpSpatial( nextCurrentNode, 0 );
                    
                    // Printed after the one-line dump, so a simulation element shows as two
                    // consecutive lines.
                    if ( nextCurrentNode instanceof MsgSimulationElement )
                        System.out.println("--SimulationElement--");
                }
            }
        }
        else
        {
            System.out.println( "Can't go DOWN:  Geometry." );
            System.out.println("Still at: " + currentNode );
        }
    }

    /* Move the walker to the next sibling of the current node. */
    private static void sceneGraphWalkerRight( SpatialContainer walker, Node rootNode )
    {
        WmiErrorLog.log( new Exception( "MsgSceneUtils#sceneGraphWalkDown used with release build." ) );
        
        Spatial msimRoot = rootNode.getChild( "msimNode" );
        
        Spatial currentNode = walker.getSpatial();
        if ( currentNode == null )
        {
            // Start scene walker at the msgSimulationNode.
            System.out.println("Start scene walker: @ msimNode");
            walker.setSpatial( msimRoot );
        }
        else
        {
            System.out.println("RIGHT to:");
            
            // Checked by identity against the root itself. The root's siblings are never examined,
            // and the walker stays where it is.
            if (currentNode == rootNode)
            {
                System.out.println( "Can't go RIGHT, @ rootNode." );
                return;
            }
            
            // Find currentNode's parent.
            Node parent = currentNode.getParent();
            // The parent is used for the child lookup. The walker only ever reaches a
            // non-root spatial through a parent or child link, so it has a parent while it stays
            // attached.
            List kids = parent.getChildren();

            // Walks the parent's children in order and sets a flag when it reaches the current
            // one. The child on the next iteration becomes the walker. With [A, B, C] and the
            // walker at B, the flag is set at index 1 and C is taken at index 2; with the walker
            // at C, the loop ends and the "Can't go RIGHT" message is printed.
            if ( kids != null )
            {
                boolean previousSpatialFound = false;
                for ( int i = 0; i < kids.size(); i++ )
                {
                    Spatial currentSpatial = parent.getChild( i );
                    if (previousSpatialFound)
                    {
                        walker.setSpatial( currentSpatial );
                        
                        simpleDumpSpatial(currentSpatial, 0);
                        if (currentSpatial instanceof MsgSimulationElement)
                            System.out.println("--SimulationElement--");
                        
                        return;
                    }

                    // The flag is tested before it is set within the same iteration, so the
                    // current node itself is never picked as its own right sibling.
                    if (currentSpatial == currentNode)
                    {
                        previousSpatialFound = true;
                    }
                }
                // Reached only when no later sibling exists, including the case where the current
                // node is not found among the parent's children at all.
                System.out.println( "Can't go RIGHT." );
                System.out.println("Still at: " + currentNode );
            }
        }
    }
    
    
    
    /* Move the walker to the previous sibling of the current node. */
    private static void sceneGraphWalkerLeft( SpatialContainer walker, Node rootNode )
    {
        WmiErrorLog.log( new Exception( "MsgSceneUtils#sceneGraphWalkDown used with release build." ) );
        
        Spatial msimRoot = rootNode.getChild( "msimNode" );
        
        Spatial currentNode = walker.getSpatial();
        if ( currentNode == null )
        {
            // Start scene walker at the msgSimulationNode.
            System.out.println("Start scene walker: @ msimNode");
            walker.setSpatial( msimRoot );
        }
        else
        {
            System.out.println("LEFT to:");
            
            // Same identity check as in the RIGHT walk. At the root, LEFT prints a message and the
            // walker does not move.
            if (currentNode == rootNode)
            {
                System.out.println( "Can't go LEFT, @ rootNode." );
                return;
            }
            
            // Find currentNode's parent.
            Node parent = currentNode.getParent();
            List kids = parent.getChildren();

            if ( kids != null )
            {
                // Holds the child seen on the previous loop pass. With [A, B, C] and the walker at
                // B, it is A when B matches; with the walker at A, it is still null, so "Can't go
                // LEFT" is printed.
                Spatial previousSpatial = null;
                
                for ( int i = 0; i < kids.size(); i++ )
                {
                    Spatial currentSpatial = parent.getChild( i );
                    if (currentSpatial == currentNode)
                    {
                        // The previous sibling, if any, becomes the walker.
                        if (previousSpatial != null)
                        {
                            simpleDumpSpatial(previousSpatial, 0);
                            if (previousSpatial instanceof MsgSimulationElement)
                                System.out.println("--SimulationElement--");
                            
                            walker.setSpatial( previousSpatial );
                        }
                        else
                        {
                            System.out.println( "Can't go LEFT." );
                            System.out.println("Still at: " + currentNode );
                        }
                        
                        break;
                    }
                    
                    // Updated only after the identity test, so at the matching index it still
                    // refers to the earlier child, not to the current one.
                    previousSpatial = currentSpatial;
                }
            }
        }
    }
    
    
    /* Move the walker to the parent of the current node. */
    public static void sceneGraphWalkerUp( SpatialContainer walker, Node rootNode )
    {
        // Looked up even when the walker already exists. It is used only in the start case.
        Spatial msimRoot = rootNode.getChild( "msimNode" );
        
        if ( walker.getSpatial() == null )
        {
            // Start scene walker at the msgSimulationNode.
            System.out.println("Start scene walker: @ msimNode");
            walker.setSpatial( msimRoot );
        }
        else
        {
            System.out.println("UP to:");

            // Checked by identity. Moving up from a child of the root still works and lands on the
            // root.
            if (walker.getSpatial() == rootNode)
            {
                System.out.println( "Can't go up, @ rootNode." );
            }
            else
            {
                // Get this spatial's parent.
                Node parent = walker.getSpatial().getParent();
                // When the walker's spatial has no parent, only "UP to:" is printed and the walker
                // stays unchanged.
                if ( parent != null )
                {
                    walker.setSpatial( parent );
                    
                    simpleDumpSpatial(parent, 0);
                    if (parent instanceof MsgSimulationElement)
                        System.out.println("--SimulationElement--");
                    
                }
            }
        }
    }
    
    
    /**
     * Prints a detailed multi-line report for one spatial: an identity line, cull hint, local
     * transform, MsgNode and MsgStlShape state, material colours, which other render states are
     * present, and the world bounding volume. A null spatial prints nothing.
     */
    private static void dumpSpatial( Spatial spatial )
    {
        if (spatial == null)
            return;
        
        System.out.println("");
        
        StringBuffer line = new StringBuffer();
        line.append( spatial.getName() );
        // The hash code is included so that spatials with the same name can be told apart, and
        // matched against the simple tree dump, which prints the same bracketed value.
        line.append( "  [" + spatial.hashCode() + "]  " );
        // Class.toString yields text such as "class com.jme.scene.Node", which is cut down to
        // "Node".
        line.append( stripAllButLastName( spatial.getClass().toString() ) );
        
        // Child count wording: one child prints ", 1 kid.", and zero or several print ", N kids.".
        if ( spatial instanceof Node )
        {
            List kids = ( (Node)spatial ).getChildren();
            
            if ( kids != null )
            {
                line.append( ", " + kids.size() + " kid" );
                if (kids.size() == 1)
                {
                    line.append( "." );
                }
                else
                {
                    line.append( "s." );
                }
            }
            else
            {
                // Distinguishes a Node whose child list is null from one whose list exists but is
                // empty; the empty case prints ", 0 kids.".
                line.append( ", *** no Kids  [NULL node] ***");
            }
        }
        
        System.out.println("Spatial---" + line);

        // Each of the four CullHint values gets its own label. Any other value prints no cull
        // line.
        if ( spatial.getCullHint() == Spatial.CullHint.Never )
        {
            System.out.println( "- Visible -");
        }
        else if ( spatial.getCullHint() == Spatial.CullHint.Always )
        {
            System.out.println( "- Culled -" );
        }
        else if ( spatial.getCullHint() == Spatial.CullHint.Dynamic )
        {
            System.out.println( "- CullHint.Dynamic -");
        }
        else if ( spatial.getCullHint() == Spatial.CullHint.Inherit )
        {
            System.out.println( "- CullHint.Inherit -");
        }
        
        
        System.out.println( "Translation: " + spatial.getLocalTranslation() );
        System.out.println( "Rotation: " + spatial.getLocalRotation() );
        System.out.println( "Scale: " + spatial.getLocalScale() );
        System.out.println( "LightCombineMode:" + spatial.getLightCombineMode() );
        
        // MsgNode status flags are printed only when true, so a node that is not selected,
        // connected or disabled adds no lines here.
        if ( spatial instanceof MsgNode )
        {
            MsgNode node = ( (MsgNode)spatial );

            if ( node.isSelected() )
                System.out.println( "    IS Selected." );
            if ( node.isConnected() )
                System.out.println( "    IS Connected." );
            if ( node.isDisabled() )
                System.out.println( "    IS Disabled." );
        }
        
        if ( spatial instanceof MsgStlShape )
        {
            MsgStlShape stlShape = ( (MsgStlShape)spatial );
            
            System.out.println(
                "stlTranslation:  " + stlShape.getStlTranslation()
            );
            
            // Indexes 0, 1 and 2 are read without a length check, so this line relies on the
            // returned array holding at least three angles.
            float[] angles = stlShape.getStlRotationAngles();
            
            System.out.println(
                "stlRotation angles: ( " +
                    angles[ 0 ] + ", " + angles[ 1 ] + ", " + angles[ 2 ] + " )"
            );
        }
            
        
        
        if ( spatial instanceof Line )
        {
            System.out.println( "Line:  '" + spatial.getName() + "'." );
            System.out.println( "n_Vertices:" + spatial.getVertexCount() );
        }
        
        // A single variable is reused for each render-state lookup. Apart from the material and
        // blend states, only the presence of a state is reported, not its settings.
        RenderState rs;
     
        // -- MaterialState --
        rs = spatial.getRenderState( RenderState.RS_MATERIAL );
        if ( rs != null )
        {
            System.out.println( "Material [RenterState]:" );

            MaterialState ms = ( ( MaterialState )rs );
            
            // A heuristic on the material colours. Both conditions must hold, so emissive blue 0.8
            // with shininess 100 prints the marker, but emissive blue 0.8 with shininess 50 does
            // not.
            if ( 
                (ms.getEmissive().b > 0.79f ) && 
                (ms.getShininess() > 99.0f ) 
            )
            {
                System.out.println("****probably Selected****");
            }
            
            System.out.println( 
                "Ambient: " + ms.getAmbient().r + ", " + 
                ms.getAmbient().g + ", " + ms.getAmbient().b
            );
            System.out.println(
                "Diffuse: " + ms.getDiffuse().r + ", " +
                ms.getDiffuse().g + ", " + ms.getDiffuse().b
            );
            System.out.println(
                "Emissive: " + ms.getEmissive().r + ", " +
                ms.getEmissive().g + ", " + ms.getEmissive().b
            );
            System.out.println(
                "Specular: " + ms.getSpecular().r + ", " +
                ms.getSpecular().g + ", " + ms.getSpecular().b
            );
            System.out.println("Shininess: " + ms.getShininess() );

            System.out.println( "MaterialFace: " + ms.getMaterialFace() );
            
            System.out.println( "ColorMaterial: " + ms.getColorMaterial() );
        }
        else
        {
            System.out.println( "MaterialState:  NULL" );
        }
        
        
        // Other RenderStates...
        rs = spatial.getRenderState( RenderState.RS_BLEND );
        // For the blend state, presence alone is not enough: the line is printed only when the
        // state is both set and enabled.
        if (rs != null)
        {
            if ( rs.isEnabled() )
            {
                System.out.println("rs: Transparent");
            }
        }
        
        rs = spatial.getRenderState( RenderState.RS_FOG );
        if (rs != null)
        {
            System.out.println("rs: Fog");
        }
         
        rs = spatial.getRenderState( RenderState.RS_LIGHT );
        if (rs != null)
        {
            System.out.print( "rs: Light" );
        }
        
        rs = spatial.getRenderState( RenderState.RS_SHADE );
        if (rs != null)
        {
            System.out.print( "rs: Shade" );
        }

        rs = spatial.getRenderState( RenderState.RS_TEXTURE );
        if (rs != null)
        {
            System.out.print( "rs: Texture" );
        }

        rs = spatial.getRenderState( RenderState.RS_WIREFRAME );
        if (rs != null)
        {
            System.out.print( "rs: Wireframe" );
        }

        rs = spatial.getRenderState( RenderState.RS_ZBUFFER );
        if (rs != null)
        {
            System.out.print( "rs: ZBuffer" );
        }

        rs = spatial.getRenderState( RenderState.RS_CULL );
        if (rs != null)
        {
            System.out.print( "rs: Cull" );
        }

        rs = spatial.getRenderState( RenderState.RS_VERTEX_PROGRAM );
        if (rs != null)
        {
            System.out.print( "rs: VertexProgram" );
        }
        rs = spatial.getRenderState( RenderState.RS_FRAGMENT_PROGRAM );
        if (rs != null)
        {
            System.out.print( "rs: FragmentProgram" );
        }
        rs = spatial.getRenderState( RenderState.RS_STENCIL );
        if (rs != null)
        {
            System.out.print( "rs: Stencil" );
        }
        rs = spatial.getRenderState( RenderState.RS_GLSL_SHADER_OBJECTS );
        if (rs != null)
        {
            System.out.print( "rs: GLSLShaderObjects" );
        }
        rs = spatial.getRenderState( RenderState.RS_COLORMASK_STATE );
        if (rs != null)
        {
            System.out.print( "rs: ColorMask" );
        }
        rs = spatial.getRenderState( RenderState.RS_CLIP );
        if (rs != null)
        {
            System.out.print( "rs: Clip" );
        }
        rs = null;
        if (rs != null)
        {
            System.out.print( "rs: Stipple" );
        }
        
        // The world bound is printed, not the local one. It reflects the last world-bound update
        // of the spatial.
        dumpBoundingVolume( spatial.getWorldBound() );
        
        System.out.println("");       
    }


    /**
     * Pre-order recursive dump: each spatial is printed before its children, and each child is
     * indented one level deeper than its parent. A null start spatial prints nothing, because
     * simpleDumpSpatial returns early and null is not a Node.
     */
    private static void sceneGraphSimpleDump( Spatial currentNode, int depth )
    {
        // Dump this node first.
        simpleDumpSpatial( currentNode, depth );
        
        // Only Nodes can have kids.
        if ( currentNode instanceof Node )
        {
            Node node = (Node) currentNode;
            
            // Get all of the kids.  Dump.
            List kids = node.getChildren();
            
            // A null child list prints an "empty subtree" line one level deeper. A non-null but
            // empty list prints nothing beyond the node's own line, which already shows ", 0
            // kids.".
            if ( kids != null )
            {
                // Dump kids.
                int nKids = kids.size();
                Spatial n;
                // Children are read through getChild(i) up to the size taken once before the loop.
                // The recursion depth equals the depth of the graph.
                for (int i = 0; i < nKids; i++)
                {
                    n = node.getChild( i );
                    if ( n != null )
                    {
                        // Indent for child level.
                        sceneGraphSimpleDump( n, depth + 1 );
                    }
                    else
                    {
                        // The index is shown 1-based, so a null at getChild(0) is reported as
                        // "Kid: 1".
                        System.out.println( "ERROR: Kid: " + (i+1) + " is null !! " );
                    }
                }
            }
            else
            {
                // --- empty subtree ---
                StringBuffer line = new StringBuffer();
                
                // The indent is depth + 1 levels so the marker lines up with where the children
                // would print; at depth 1 that is eight spaces.
                int i = 0;
                while ( i < (depth + 1) )
                {
                    line.append( indentStr );
                    i++;
                }
                line.append( "--- empty subtree ---" );
                System.out.println( line );
            }
        }
    }

    /**
     * Builds a single summary line: indent, name, hash code, short class name, child count for
     * Nodes, and a WALKER marker when the spatial is the current walker. A null spatial prints
     * nothing.
     */
    private static void simpleDumpSpatial( Spatial spatial, int depth )
    {
        if (spatial == null)
        {
            return;
        }
        
        StringBuffer line = new StringBuffer();

        int i = 0;
        // depth copies of indentStr are added. Depth 0 prints flush left and depth 2 prints eight
        // spaces in.
        while (i < depth)
        {
            line.append( indentStr );
            i++;
        }
        
        line.append( spatial.getName() );
        line.append( "  [" + spatial.hashCode() + "]  " );
        line.append( stripAllButLastName( spatial.getClass().toString() ) );
        
        if ( spatial instanceof Node )
        {
            List kids = ( (Node)spatial ).getChildren();
            
            if ( kids != null )
            {
                line.append( ", " + kids.size() + " kid" );
                if ( kids.size() == 1 )
                    line.append( "." );
                else
                    line.append( "s." );
            }
            else
            {
                line.append( ", no Kids." );
            }
        }

        // The marker is based on identity, so in a full dump it appears on exactly the line of the
        // walker's spatial, and on no line while the walker is null.
        if (walkerSpatial != null)
        {
            if (walkerSpatial.getSpatial() == spatial)
            {
                line.append( "   *** WALKER ***" );
            }
        }
        
        System.out.println( line );
    }
    
    /**
     * Returns the text after the last period. For example, "class com.jme.scene.Node" gives
     * "Node". A null input returns null.
     */
    private static String stripAllButLastName( String name )
    {
        String lastName = null;
        
        if ( name != null )
        {
            int lastDotIndex = name.lastIndexOf('.');

            // Text with no period, or with a period as its final character, is returned unchanged,
            // so substring is never called with an index past the end.
            if (lastDotIndex < 0)
                // periods not found.
                lastName = name;
            else if (lastDotIndex >= ( name.length() - 1 ) )
                // period is at the end of the string.
                lastName = name;
            else
                lastName = name.substring( lastDotIndex + 1 );
        }
        
        return lastName;
    }
    
    /**
     * Dispatches on the concrete bounding type. A null volume, or any type other than the four
     * handled here, prints nothing.
     */
    public static void dumpBoundingVolume( BoundingVolume bv )
    {
        if (bv == null)
            return;
        else if ( bv instanceof BoundingSphere )
            dumpBoundingSphere( (BoundingSphere)bv );
        else if ( bv instanceof BoundingBox )
            dumpBoundingBox( (BoundingBox)bv );
        else if ( bv instanceof BoundingCapsule )
            dumpBoundingCapsule( (BoundingCapsule)bv );
        else if ( bv instanceof OrientedBoundingBox )
            dumpOrientedBoundingBox( (OrientedBoundingBox)bv );
    }
    
    /**
     * Prints the radius and the centre. The centre is copied into a fresh vector rather than
     * printed through the volume's own field.
     */
    public static void dumpBoundingSphere( BoundingSphere bs )
    {
        System.out.println( "BoundingSphere: [ " + bs.hashCode() + " ]" );
        System.out.println( "  radius: " + bs.getRadius() );
        
        // getCenter fills the supplied vector, and this output does not depend on whether the
        // volume keeps its own copy.
        Vector3f v = new Vector3f();
        bs.getCenter( v );
        System.out.println( "  center: "  + " " + v.x + ", " + v.y + ", " + v.z);

    }
    
    
    public static void dumpBoundingBox( BoundingBox bs )
    {
        System.out.println( "BoundingBox: [ " + bs.hashCode() + " ]" );
        
        // One scratch vector is reused: it first receives the centre, is printed, and is then
        // overwritten with the half-extents.
        Vector3f v = new Vector3f();
        bs.getCenter( v );
        System.out.println( "  center: "  + " " + v.x + ", " + v.y + ", " + v.z);
        
        // The centre line has already been printed before this overwrite, so both values appear
        // correctly.
        bs.getExtent( v );
        System.out.println( "  extents: "  + " " + v.x + ", " + v.y + ", " + v.z);
    }
    
    
    public static void dumpBoundingCapsule( BoundingCapsule bs )
    {
        System.out.println( "BoundingCapsule: [ " + bs.hashCode() + " ]" );
        System.out.println( "  radius: " + bs.getRadius() );
        System.out.println( "  line segment: " + bs.getLineSegment() );

        Vector3f v = new Vector3f();
        bs.getCenter( v );
        System.out.println( "  center: "  + " " + v.x + ", " + v.y + ", " + v.z);
    }
    
    /**
     * Prints extents, the three axes and the centre. Unlike the axis-aligned box, the axes are
     * printed through their toString output.
     */
    public static void dumpOrientedBoundingBox( OrientedBoundingBox obb )
    {
        System.out.println( "OrientedBoundingBox: [ " + obb.hashCode() + " ]" );

        // The extent vector returned here is printed directly; v is then replaced by a new vector,
        // so the centre copy does not write into it.
        Vector3f v = obb.getExtent();
        System.out.println( "  extents[x,y,z]: " + v.x + ", " + v.y + ", " + v.z );
        
        System.out.println( "  X axis: " + obb.getXAxis() );
        System.out.println( "  Y axis: " + obb.getYAxis() );
        System.out.println( "  Z axis: " + obb.getZAxis() );
        
        v = new Vector3f();
        obb.getCenter( v );
        System.out.println( "  center: "  + " " + v.x + ", " + v.y + ", " + v.z);
    }
    
    
    /**
     * Lists every camera of the active document's current view mode, tagging the active one. With
     * no active document, nothing is printed.
     */
    public static void dumpCameras()
    {
        VmDocumentView document = VisualModelerFrameWindow.getActiveDocument();
        if ( document == null )
            return;
        
        // Canvas information is chosen by the document's current view mode, so the cameras listed
        // follow whichever mode is showing when the key is pressed.
        MsgCanvasInfo canvasInfo = document.getCanvasInfo( document.getViewMode() );
        
        String tabStr = "";
        
        // Any canvas that is not in construct mode is labelled PLAYBACK.
        if ( canvasInfo.isConstruct() )
        {
            tabStr = "CONSTRUCT";
        }
        else
        {
            tabStr = "PLAYBACK";
        }
        
        MsgCamera activeCamera = canvasInfo.getActiveCamera();
        
        System.out.println( " " );
        System.out.println( "Cameras:    [ " + tabStr + " mode ]" );
        
        // The active camera is matched by identity, so the "Active Camera" banner appears above
        // the matching entry and at most once per listing.
        for ( MsgCamera camera : canvasInfo.getCameras() )
        {
            if ( camera == activeCamera )
                System.out.println( "** Active Camera **" );
            
            dumpCamera( camera );
        }

        System.out.println( " " );
    }
    
    
    /**
     * Prints one camera: its name and hash, the underlying jME camera, the view type, the
     * orientation vectors, the type-specific parameters and the viewport. A null camera prints
     * nothing.
     */
    public static void dumpCamera( MsgCamera camera )
    {
        if ( camera == null )
            return;
        
        System.out.println( 
            "MsgCamera:  " + camera.getName() + "  [ " + camera.hashCode() + " ]" 
        );
        
        Camera c = camera.getCamera();

        System.out.println( "Camera:  " + c );
        
        // A type outside the four listed prints no type line, but it is still dumped below through
        // the orthographic branch.
        MsgCamera.CameraType type = camera.getType();
        
        if ( type == MsgCamera.CameraType.FRONT_VIEW )
        {
            System.out.println( "  FRONT_VIEW" );
        }
        else if ( type == MsgCamera.CameraType.RIGHT_VIEW )
        {
            System.out.println( "  RIGHT_VIEW" );
        }
        else if ( type == MsgCamera.CameraType.TOP_VIEW )
        {
            System.out.println( "  TOP_VIEW" );
        }
        else if ( type == MsgCamera.CameraType.PERSPECTIVE_VIEW )
        {
            System.out.println( "  PERSPECTIVE_VIEW" );
        }
        
        Vector3f v;
        v = camera.getLocation();
        if ( v != null )
            System.out.println( 
                "  Location: ( " + v.x + ", " + v.y + ", " + v.z + " )" 
            );
        v = camera.getDirection();
        if ( v != null )
            System.out.println(
                "  Direction: ( " + v.x + ", " + v.y + ", " + v.z + " )" 
            );
        v = camera.getLeft();
        if ( v != null )
            System.out.println(
                "  Left: ( " + v.x + ", " + v.y + ", " + v.z + " )" 
            );
        v = camera.getUp();
        if ( v != null )
            System.out.println( 
                "  Up: ( " + v.x + ", " + v.y + ", " + v.z + " )" 
            );
        v = camera.getViewCenter();
        if ( v != null )
            System.out.println( 
                "  viewCenter: ( " + v.x + ", " + v.y + ", " + v.z + " )" 
            );
        
        float f;
        // ---- Other camera stuff ----
        if ( type != MsgCamera.CameraType.PERSPECTIVE_VIEW )
        {
            // Every type other than PERSPECTIVE_VIEW takes this branch, so the cast relies on
            // front, right and top cameras all being MsgOrthographicCamera instances.
            MsgOrthographicCamera ortho = (MsgOrthographicCamera) camera;
            
            f = ortho.getOrthoDimension();
            System.out.println( "  orthoDimension: " + f );
            
            f = ortho.getOrthoAspect();
            System.out.println( "  orthoAspect: " + f );
            
            f = ortho.getOrthoCenterX();
            System.out.println( "  orthoCenterX: " + f );
            
            f = ortho.getOrthoCenterY();
            System.out.println( "  orthoCenterY: " + f );
            
            f = ortho.getNearClipPlane();
            System.out.println( "  nearClipPlane: " + f );
            
            f = ortho.getFarClipPlane();
            System.out.println( "  farClipPlane: " + f );
        }
        else
        {
            // Azimuth and inclination are printed in radians and then converted to degrees as f *
            // 180 / PI; for example, 1.5708 prints about 90 deg.
            MsgPerspectiveCamera pCamera = (MsgPerspectiveCamera) camera;
            
            f = pCamera.getCamAzimuth();
            System.out.println( "  camAzimuth: " + f + " ( " + (f * 180.0f / (float) Math.PI ) + " deg. )" );
            
            f = pCamera.getCamInclination();
            System.out.println( "  camInclination: " + f + " ( " + (f * 180.0f / (float) Math.PI ) + " deg. )" );
            
            f = pCamera.getViewSphereRadius();
            System.out.println( "  viewSphereRadius: " + f );
            
            f = pCamera.getNearClipPlane();
            System.out.println( "  nearClipPlane: " + f );
            
            f = pCamera.getFarClipPlane();
            System.out.println( "  farClipPlane: " + f );
        }
        
        
        // The viewport values come from the underlying jME Camera, not from MsgCamera, so they
        // show what the renderer is actually using.
        System.out.println( "  ViewPort: " );
        
        f = c.getViewPortLeft();
        System.out.println( "    Left: " + f );
        
        f = c.getViewPortRight();
        System.out.println( "    Right: " + f );
        
        f = c.getViewPortBottom();
        System.out.println( "    Bottom: " + f );
        
        f = c.getViewPortTop();
        System.out.println( "    Top: " + f );

        System.out.println( " " );
        
        return;
    }    
    
    /**
     * Dump the string to the Maple console.
     */
    public static void dumpToConsole( final String s )
    {
        // Appends the text to the application console in orange, in the "Line Printed Output"
        // style. A null string does nothing, and the console work is queued onto the Swing event
        // thread, so the call returns before the text appears.
        if ( s == null )
            return;
        
        // invokeLater moves the model edit onto the event dispatch thread, so this method can be
        // called from the render or input thread.
        SwingUtilities.invokeLater
        (
            new Runnable()
            {
                public void run()
                {
                    VmConsolePanel consolePanel = 
                        VisualModelerFrameWindow.getConsolePanel();
                    
                    WmiMathDocumentView consoleView = 
                        consolePanel.getDocumentView();
                    
                    WmiMathDocumentModel consoleModel = 
                        (WmiMathDocumentModel) consoleView.getModel();
                    
                    // The update lock is requested only when the write lock was obtained, because
                    // && skips the second call when the first fails. Text is inserted only when
                    // both locks are held.
                    boolean isWriteLocked = WmiModelLock.writeLock( consoleModel, true );
                    boolean isLocked = 
                        isWriteLocked &&
                        WmiModelLock.updateLock( consoleModel, true );
                    
                    // The finally block releases the update lock and then the write lock, in the
                    // reverse order of acquisition. Each failure caught below is logged and does
                    // not stop the unlock.
                    if ( isLocked )
                    {
                        try
                        {
                            // The named style is applied first and the colour is set afterwards,
                            // so the orange colour takes effect on top of whatever colour the
                            // style carries.
                            String textStyle = "Line Printed Output";
                            WmiFontAttributeSet fontAttr = new WmiFontAttributeSet();
                            fontAttr.setNamedFontStyle( textStyle, consoleModel );
                            fontAttr.setColor( Color.ORANGE.getRGB(), 0, false );
                            
                            VmConsolePanel.insertText( s, consoleModel, fontAttr, null );
                            
                            consoleModel.update( null );
                            
                        }
                        catch( WmiNoReadAccessException e )
                        {
                            WmiErrorLog.log( e );   
                        }
                        catch( WmiNoWriteAccessException e2 )
                        {
                            WmiErrorLog.log( e2 );
                        }
                        catch( WmiNoUpdateAccessException e )
                        {
                            WmiErrorLog.log( e );
                        }
                        finally
                        {
                            WmiModelLock.updateUnlock( consoleModel );
                            WmiModelLock.writeUnlock( consoleModel );
                        }
                    }
                    else if ( isWriteLocked )
                    {
                        // Covers the case where the write lock was obtained but the update lock
                        // was not. Without this release, the write lock would stay held on the
                        // console model.
                        WmiModelLock.writeUnlock( consoleModel );
                    }
                    
                    // The view is revalidated whether or not the text was inserted.
                    consoleView.invalidate();
                    consoleView.validate();
                }
            }
        );
    }    
    
    // Implemented debug functions.
    
    private class debugFunction1 extends InputAction
    {
        /**
         * Rebuilds bounds either under the node of the first selected construct view or, when
         * there is no VmSelection, under the simulation root.
         */
        public void performAction( InputActionEvent arg0 )
        {
            MsgCanvasPanel canvasPanel = VisualModelerFrameWindow.getCanvasPanel();
            WmiSelection selection = canvasPanel.getActiveDocument().getSelection();
            
            Node parent = null;
            
            // A selection that is null or of another type takes the else branch and uses the
            // simulation root.
            if ( ( selection != null ) && (selection instanceof VmSelection ) )
            {
                VmSelection vmSelection = (VmSelection) selection;
                Iterator iter = vmSelection.iterator();
                
                WmiView view;
                
                // Stops at the first MsgConstructView found. When a VmSelection holds none, parent
                // stays null, and that null is what is passed on.
                while ( iter.hasNext() )
                {
                    view = (WmiView) iter.next();
                    
                    if ( view instanceof MsgConstructView )
                    {
                        parent = ( (MsgConstructView)view ).getNode();
                        break;
                    }
                }
            }
            else
            {
                parent = canvasPanel.getSimulationRoot();
            }
            
            // The method is called by this exact name on MsgSceneUtils.
            MsgSceneUtils.rebuidBounds( parent );
            
        }
    }

    /**
     * Bound to key 2. Its performAction has no body, so pressing the key does nothing.
     */
    private class debugFunction2 extends InputAction
    {
        public void performAction( InputActionEvent arg0 )
        {
        }
    }

    private class debugFunction3 extends InputAction
    {
        public void performAction( InputActionEvent arg0 )
        {
        }
    }

    private class debugFunction4 extends InputAction
    {
        public void performAction( InputActionEvent arg0 )
        {
        }
    }

    /**
     * Bound to X. It prints the full dumpSpatial report for the walker and does nothing until an
     * arrow key has started the walker.
     */
    private class DumpSpatial extends InputAction
    {
        public void performAction( InputActionEvent arg0 )
        {
            // The walker is read when the key is pressed, so the report always matches the last
            // arrow move.
            Spatial currentNode = walkerSpatial.getSpatial();
            if (currentNode != null)
            {
                dumpSpatial( currentNode );
            }
        }
    }

    /**
     * The four walker actions forward to the static methods of the same name, passing the shared
     * walker and this instance's root. That is what lets the static methods be reused without a
     * handler.
     */
    private class sceneGraphWalkerLeft extends InputAction
    {
        public void performAction( InputActionEvent arg0 )
        {
            sceneGraphWalkerLeft( walkerSpatial, rootNode );
        }
    }

    private class sceneGraphWalkerRight extends InputAction
    {
        public void performAction( InputActionEvent arg0 )
        {
            sceneGraphWalkerRight( walkerSpatial, rootNode );
        }
    }

    private class sceneGraphWalkerDown extends InputAction
    {
        public void performAction( InputActionEvent arg0 )
        {
            sceneGraphWalkerDown( walkerSpatial, rootNode );
        }
    }

    private class sceneGraphWalkerUp extends InputAction
    {
        public void performAction( InputActionEvent arg0 )
        {
            sceneGraphWalkerUp( walkerSpatial, rootNode );
        }
    }

    /**
     * Bound to U. It flips the static isDebug flag and sets the renderer background colour so the
     * mode is visible on screen.
     */
    private class toggleGeometryDebug extends InputAction
    {
        public void performAction( InputActionEvent arg0 )
        {
            if ( isDebug )
            {
                isDebug = false;
                // Leaving debug mode also clears the walker, so the next arrow press starts again
                // at msimNode.
                walkerSpatial.setSpatial( null );
 
                // Restore background color.
                DisplaySystem.getDisplaySystem().getRenderer().setBackgroundColor( ColorRGBA.white.clone() );
            }
            else
            {
                isDebug = true;
                
                // The colour constants are cloned so the renderer receives its own instance rather
                // than the shared static ColorRGBA object.
                DisplaySystem.getDisplaySystem().getRenderer().setBackgroundColor( ColorRGBA.darkGray.clone() );
            }
        }
    }
    
    /**
     * Prints the keys of the debug actions.
     */
    private class debugMenu extends InputAction
    {
        /**
         * The keys listed here are plain text. When a binding in createActions changes, this menu
         * needs the matching edit, because nothing links the two.
         */
        public void performAction( InputActionEvent arg0 )
        {
            System.out.println("=== Debug menu ===");
            
            System.out.println(indentStr + "U -  Toggle graphical debug mode.");
            System.out.println("");

            System.out.println(indentStr + "S -  Simple Dump entire scene graph");
            System.out.println(indentStr + "W -  Simple Dump WALKER node sub-graph");
            System.out.println(indentStr + "X -  Detailed Dump at current node");
            System.out.println("");

            System.out.println(indentStr + "C -  Dump cameras");
            System.out.println("");
            
            System.out.println(indentStr + "G -  Dump GL info");
            System.out.println("");

            System.out.println(indentStr + "UP arrow    -  WALKER node: go UP");
            System.out.println(indentStr + "DOWN arrow  -  WALKER node: go DOWN");
            System.out.println(indentStr + "LEFT arrow  -  WALKER node: go LEFT");
            System.out.println(indentStr + "RIGHT arrow -  WALKER node: go RIGHT");
            System.out.println("");

            System.out.println(indentStr + "1 -  Execute  debugFunction1");
            System.out.println(indentStr + "2 -  Execute  debugFunction2");
            System.out.println(indentStr + "3 -  Execute  debugFunction3");
            System.out.println(indentStr + "4 -  Execute  debugFunction4");
            System.out.println("");
        }
    }

    
    /**
     * Bound to G. It prints the adapter, driver version and GL version, renderer and vendor
     * strings reported by the display system.
     */
    private class DumpGLInfo extends InputAction
    {
        public void performAction( InputActionEvent arg0 )
        {
            try
            {
                DisplaySystem display = DisplaySystem.getDisplaySystem();
                System.out.println( "Adapter = " + display.getAdapter() );
                System.out.println( "driver version = " + display.getDriverVersion() );
                System.out.println( "GL_VERSION  = " + display.getDisplayAPIVersion() );
                System.out.println( "GL_RENDERER = " + display.getDisplayRenderer() );
                System.out.println( "GL_VENDOR   = " + display.getDisplayVendor() );
            }
            catch ( Throwable thrw) {
                // Catching Throwable keeps a failure while querying the display driver from
                // escaping this key action; the stack trace is printed instead.
                thrw.printStackTrace();
            }
        }
    }

    /**
     * Bound to S. It prints the whole tree from the root given to the constructor, with the
     * walker's line marked.
     */
    private class SimpleDumpSceneGraph extends InputAction
    {
        public void performAction( InputActionEvent arg0 )
        {
            sceneGraphSimpleDump( rootNode, 0 );
        }
    }

    private class SimpleDumpWalkerSubGraph extends InputAction
    {
        public void performAction( InputActionEvent arg0 )
        {
            // With the walker unset, the spatial passed here is null and the dump prints nothing.
            sceneGraphSimpleDump( walkerSpatial.getSpatial(), 0 );
        }
    }

    /**
     * Bound to C. It forwards to the static dumpCameras, so the output depends only on the active
     * document, not on this handler's root.
     */
    private class DumpCameras extends InputAction
    {
        public void performAction( InputActionEvent arg0 )
        {
            dumpCameras();
        }
    }
    
    /**
     * Opens the scene monitor viewer through SceneMonitorProxy.showViewer(true).
     */
    private class ShowSceneMonitor extends InputAction
    {
        public void performAction( InputActionEvent arg0 )
        {
            SceneMonitorProxy.showViewer( true );
        }
    }
}
