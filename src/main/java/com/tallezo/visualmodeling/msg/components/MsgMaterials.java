/*
 * Keeps a static registry of jME render states that give scene nodes their look, keyed either by
 * the Material enum or by an AWT Color. initializeMaterials must run first: it stores the
 * renderer, builds one state for every Material key and pre-fills the color cache with thirteen
 * standard AWT colors. setMaterial, setColor and clearMaterial then apply or remove these shared
 * states on nodes. When no renderer has been stored yet, they wrap the same work in a task on
 * jME's update queue instead of acting at once. The create and make methods build fresh, uncached
 * states and return null before initialization.
 */
package com.tallezo.visualmodeling.msg.components;

import com.jme.renderer.ColorRGBA;
import com.jme.renderer.Renderer;
import com.jme.scene.Spatial;
import com.jme.scene.state.BlendState;
import com.jme.scene.state.MaterialState;
import com.jme.scene.state.RenderState;
import com.jme.scene.state.ZBufferState;
import com.jme.system.DisplaySystem;
import com.jme.util.GameTaskQueueManager;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * <code>MsgMaterials</code> define the appearance of objects.
 *
 */
public class MsgMaterials {
    /**
     * Keys into materialToStateMap; initializePredefinedStates registers a state for every one of
     * these twenty values, so a value added without a matching put makes getRenderState return
     * null for it.
     */
    public enum Material {
        Gray,
        Red,
        RedFlat,
        Blue,
        BlueFlat,
        Green,
        GreenFlat,
        YellowFlat,
        OrangeFlat,
        Selected,
        Disabled,
        Unassembled,
        Unconnected,
        FixedFrame,
        LineGeometry,
        Port,
        RotateDof,
        TranslateDof,
        NonEditableDof,
        ZBufferAlways,
    }
    
    /**
     * Renderer captured by initializeMaterials; while it is null the class counts as
     * uninitialized, so the set and clear methods defer their work and the factory methods return
     * null.
     */
    private static Renderer _activeRenderer = null;
    /**
     * Filled on each initializeMaterials call; one state object per key is shared by every node
     * given that key, so changing it would change all of them.
     */
    private final static Map<Material, RenderState> materialToStateMap = new HashMap<Material, RenderState>();
    /**
     * Lookup by Color uses Color.equals, which compares the packed RGBA value, so new Color(255,
     * 0, 0) finds the entry made for Color.red. The map grows with each new color passed to
     * setColor, and nothing here removes entries.
     */
    private final static Map<Color, RenderState> colorToStateMap = new HashMap<Color, RenderState>();
    
    /**
     * Specular color and shininess used by every color-derived state built in createRenderState.
     */
    private final static ColorRGBA defaultSpecularColor = new ColorRGBA(.75F, .75F, .75F, 1.0F);
    private final static int defaultShininess = 32;
    
    
    /*
     * Static holder of all materials; not instantiable.
     */
    private MsgMaterials() {
        
    }
    
    
    /**
     * Plain map lookup with no fallback: it returns null for a key that has not been registered,
     * which includes every key before initializeMaterials has run.
     */
    private static RenderState getRenderState(final Material material) {
        return materialToStateMap.get(material);
    }

    
    /**
     * Lazily creates and caches a state for a color not seen before; the standard colors
     * pre-filled at initialization skip creation.
     */
    private static RenderState getRenderState(final Color color) {
        RenderState state = colorToStateMap.get(color);
        
        if (state == null) {
            state = createRenderState(color);
            colorToStateMap.put(color, state);
        }
        
        return state;
    }
    
    
    /**
     * Order matters: the renderer must be stored before the two builders run, because both create
     * their states through _activeRenderer. Calling it again replaces the predefined and standard
     * color entries with new objects, while nodes already set keep the old ones.
     */
    public static void initializeMaterials(final DisplaySystem display) {
        _activeRenderer = display.getRenderer();
        initializePredefinedStates(display);
        initializeColorStates(display);
    }
    
    
    /**
     * The display parameter is not read; states come from the stored renderer. Each standard color
     * goes through the same createRenderState path used for colors cached on demand.
     */
    private static void initializeColorStates(DisplaySystem display) {
        final Color[] standardColors = new Color[] {
                Color.black,
                Color.blue,
                Color.cyan,
                Color.darkGray,
                Color.gray,
                Color.green,
                Color.lightGray,
                Color.magenta,
                Color.orange,
                Color.pink,
                Color.red,
                Color.white,
                Color.yellow,
        };
        
        for (Color c : standardColors) {
            colorToStateMap.put(c, createRenderState(c));
        }
    }
    

    /**
     * Builds and registers the predefined states through the stored renderer; each material uses
     * FrontAndBack so both faces of a polygon get the same values.
     */
    private static void initializePredefinedStates(DisplaySystem display) {
        // Setup a material state for plain gray appearance
        MaterialState gray = _activeRenderer.createMaterialState();
        gray.setAmbient(new ColorRGBA(0.3f, 0.3f, 0.3f, 1.0f));
        gray.setDiffuse(new ColorRGBA(0.3f, 0.3f, 0.3f, 1.0f));
        gray.setSpecular(new ColorRGBA(0.95f, 0.95f, 0.95f, 1.0f));
        // A shininess of 128 gives a tighter highlight than the 75 used by the other solid colors.
        gray.setShininess(128.0f);
        gray.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
        materialToStateMap.put(Material.Gray, gray);
        
        // Setup a material state for plain red appearance
        MaterialState red = _activeRenderer.createMaterialState();
        red.setAmbient(new ColorRGBA(0.8f, 0.1f, 0.1f, 1.0f));
        red.setDiffuse(new ColorRGBA(0.8f, 0.1f, 0.1f, 1.0f));
        red.setSpecular(new ColorRGBA(0.95f, 0.95f, 0.95f, 1.0f));
        red.setShininess(75.0f);
        red.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
        materialToStateMap.put(Material.Red, red);
        
        // Setup a material state for plain blue appearance
        MaterialState blue = _activeRenderer.createMaterialState();
        blue.setAmbient(new ColorRGBA(0.1f, 0.1f, 0.8f, 1.0f));
        blue.setDiffuse(new ColorRGBA(0.1f, 0.1f, 0.8f, 1.0f));
        blue.setSpecular(new ColorRGBA(0.95f, 0.95f, 0.95f, 1.0f));
        blue.setShininess(75.0f);
        blue.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
        materialToStateMap.put(Material.Blue, blue);

        // Setup a material state for plain appearance of rotational degrees of freedom
        MaterialState rotate = _activeRenderer.createMaterialState();
        rotate.setAmbient(new ColorRGBA(0.6f, 0.3f, 0.3f, 1.0f));
        rotate.setDiffuse(new ColorRGBA(0.6f, 0.3f, 0.3f, 1.0f));
        rotate.setSpecular(new ColorRGBA(0.95f, 0.95f, 0.95f, 1.0f));
        rotate.setShininess(75.0f);
        rotate.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
        materialToStateMap.put(Material.RotateDof, rotate);

        // Setup a material state for plain appearance of translational degrees of freedom
        MaterialState translate = _activeRenderer.createMaterialState();
        translate.setAmbient(new ColorRGBA(0.3f, 0.3f, 0.6f, 1.0f));
        translate.setDiffuse(new ColorRGBA(0.3f, 0.3f, 0.6f, 1.0f));
        translate.setSpecular(new ColorRGBA(0.95f, 0.95f, 0.95f, 1.0f));
        translate.setShininess(75.0f);
        translate.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
        materialToStateMap.put(Material.TranslateDof, translate);

        // Setup a material state for non-editable degrees of freedom 
        MaterialState nonEditableDofMaterialState = _activeRenderer.createMaterialState();
        nonEditableDofMaterialState.setAmbient(new ColorRGBA(0.3f, 0.3f, 0.3f, 1.0f));
        nonEditableDofMaterialState.setDiffuse(new ColorRGBA(0.3f, 0.3f, 0.3f, 1.0f));
        nonEditableDofMaterialState.setSpecular(new ColorRGBA(0.95f, 0.95f, 0.95f, 1.0f));
        nonEditableDofMaterialState.setShininess(75.0f);
        nonEditableDofMaterialState.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
        materialToStateMap.put(Material.NonEditableDof, nonEditableDofMaterialState);
        
        // Setup a material state for plain green appearance
        MaterialState green = _activeRenderer.createMaterialState();
        green.setAmbient(new ColorRGBA(0.1f, 0.65f, 0.1f, 1.0f));
        green.setDiffuse(new ColorRGBA(0.1f, 0.65f, 0.1f, 1.0f));
        green.setSpecular(new ColorRGBA(0.95f, 0.95f, 0.95f, 1.0f));
        green.setShininess(75.0f);
        green.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
        materialToStateMap.put(Material.Green, green);
        
        // Setup a renderstate used for selected geometry
        MaterialState selectedState = _activeRenderer.createMaterialState();
        // Only the emissive term is set, so the other components keep MaterialState defaults and
        // the blue glow stays regardless of lighting.
        selectedState.setEmissive(new ColorRGBA(0.0f, 0.25f, 0.85f, 1.0f));
        selectedState.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
        materialToStateMap.put(Material.Selected, selectedState);
        
        // State for geometry not yet assembled
        MaterialState unassembledState = _activeRenderer.createMaterialState();
        unassembledState.setAmbient(new ColorRGBA(0.8f, 0.8f, 0.8f, 1.0f));
        unassembledState.setDiffuse(new ColorRGBA(0.8f, 0.8f, 0.8f, 1.0f));
        unassembledState.setSpecular(new ColorRGBA(0.0f, 0.0f, 0.0f, 1.0f));
        // A red emissive term of 0.7 keeps unassembled parts tinted red even when unlit, while
        // zero specular removes highlights.
        unassembledState.setEmissive(new ColorRGBA(0.7f, 0.0f, 0.0f, 1.0f));
        unassembledState.setShininess(40.0f);
        unassembledState.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
        materialToStateMap.put(Material.Unassembled, unassembledState);

        // State for geometry not yet connected
        MaterialState unconnectedState = _activeRenderer.createMaterialState();
        unconnectedState.setAmbient(new ColorRGBA(0.7f, 0.7f, 0.7f, 1.0f));
        unconnectedState.setDiffuse(new ColorRGBA(0.7f, 0.7f, 0.7f, 1.0f));
        unconnectedState.setSpecular(new ColorRGBA(0.1f, 0.1f, 0.1f, 1.0f));
        unconnectedState.setShininess(20.0f);
        unconnectedState.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
        materialToStateMap.put(Material.Unconnected, unconnectedState);

        // State for disabled geometry
        MaterialState disabledState = _activeRenderer.createMaterialState();
        disabledState.setAmbient(new ColorRGBA(0.95f, 0.95f, 0.95f, 1.0f));
        disabledState.setDiffuse(new ColorRGBA(0.95f, 0.95f, 0.95f, 1.0f));
        disabledState.setSpecular(new ColorRGBA(0.1f, 0.1f, 0.1f, 1.0f));
        disabledState.setShininess(40.0f);
        disabledState.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
        materialToStateMap.put(Material.Disabled, disabledState);
        
        // Setup a material state for port appearance
        MaterialState portState = _activeRenderer.createMaterialState();
        portState.setAmbient(new ColorRGBA(0.0f, 0.6f, 0.0f, 1.0f));
        portState.setDiffuse(new ColorRGBA(0.0f, 0.6f, 0.0f, 1.0f));
        portState.setSpecular(new ColorRGBA(0.95f, 0.95f, 0.95f, 1.0f));
        portState.setEmissive(new ColorRGBA(0.0f, 0.5f, 0.0f, 1.0f));
        portState.setShininess(75.0f);
        portState.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
        materialToStateMap.put(Material.Port, portState);
        
        // Set up a material state for the fixed frame reference geometry
        MaterialState frameProps = _activeRenderer.createMaterialState();
        // Alpha values below 1 only make the frame translucent where a blend state is applied as
        // well; this material state alone does not blend.
        frameProps.setAmbient(new ColorRGBA(0.35f, 0.3f, 0.3f, 0.3f));
        frameProps.setDiffuse(new ColorRGBA(0.55f, 0.5f, 0.5f, 0.3f));
        frameProps.setSpecular(new ColorRGBA(0.88f, 0.8f, 0.8f, 0.2f));
        frameProps.setShininess(70.0f);
        frameProps.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
        materialToStateMap.put(Material.FixedFrame, frameProps);
        
        // Set up a material state for line geometry
        MaterialState lineProps = _activeRenderer.createMaterialState();
        // With AmbientAndDiffuse color material, the per-vertex colors of line geometry replace
        // the ambient and diffuse terms, so lines show their own vertex colors.
        lineProps.setColorMaterial(MaterialState.ColorMaterial.AmbientAndDiffuse);
        materialToStateMap.put(Material.LineGeometry, lineProps);
        
        // Base color and the two scale factors shared by the red, green and blue flat states. Red
        // flat ends up with ambient and diffuse (0.45, 0, 0, 1) and emissive (0.35, 0, 0, 1); no
        // specular or shininess is set, so those stay at MaterialState defaults.
        float r=1.f, g=0.f, b=0.f, a=1.f;
        float ambientSource = 0.45f;
        // Setup a material state for flat red appearance
        MaterialState redFlat = _activeRenderer.createMaterialState();
        redFlat.setAmbient(new ColorRGBA(ambientSource*r, ambientSource*g, ambientSource*b, a));
        redFlat.setDiffuse(new ColorRGBA(ambientSource*r, ambientSource*g, ambientSource*b, a));
        float emissiveSource = 0.35f;
        redFlat.setEmissive(new ColorRGBA(emissiveSource*r, emissiveSource*g, emissiveSource*b, a));
        redFlat.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
        materialToStateMap.put(Material.RedFlat, redFlat);

        // Setup a material state for flat green appearance
        float rg=0.f, gg=1.f, bg=0.f;
        MaterialState greenFlat = _activeRenderer.createMaterialState();
        greenFlat.setAmbient(new ColorRGBA(ambientSource*rg, ambientSource*gg, ambientSource*bg, a));
        greenFlat.setDiffuse(new ColorRGBA(ambientSource*rg, ambientSource*gg, ambientSource*bg, a));
        greenFlat.setEmissive(new ColorRGBA(emissiveSource*rg, emissiveSource*gg, emissiveSource*bg, a));
        greenFlat.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
        materialToStateMap.put(Material.GreenFlat, greenFlat);
        
        // Setup a material state for flat blue appearance
        float rb=0.f, gb=0.f, bb=1.f;
        MaterialState blueFlat = _activeRenderer.createMaterialState();
        blueFlat.setAmbient(new ColorRGBA(ambientSource*rb, ambientSource*gb, ambientSource*bb, a));
        blueFlat.setDiffuse(new ColorRGBA(ambientSource*rb, ambientSource*gb, ambientSource*bb, a));
        blueFlat.setEmissive(new ColorRGBA(emissiveSource*rb, emissiveSource*gb, emissiveSource*bb, a));
        blueFlat.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
        materialToStateMap.put(Material.BlueFlat, blueFlat);

        // Setup a material state for flat yellow appearance
        float ry=0.2f, gy=0.15f, by=0.f;
        MaterialState yellowFlat = _activeRenderer.createMaterialState();
        yellowFlat.setAmbient(new ColorRGBA(ry, gy, by, a));
        yellowFlat.setDiffuse(new ColorRGBA(ry, gy, by, a));
        yellowFlat.setEmissive(new ColorRGBA(1.f, 0.85f, 0.f, 1.f));
        yellowFlat.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
        materialToStateMap.put(Material.YellowFlat, yellowFlat);

        // Setup a material state for flat orange appearance
        float ro=0.95f, go=0.7f, bo=0.f;
        MaterialState orangeFlat = _activeRenderer.createMaterialState();
        orangeFlat.setAmbient(new ColorRGBA(ro, go, bo, a));
        orangeFlat.setDiffuse(new ColorRGBA(ro, go, bo, a));
        orangeFlat.setEmissive(new ColorRGBA(0.2f, 0.f, 0.f, 1.f));
        orangeFlat.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
        materialToStateMap.put(Material.OrangeFlat, orangeFlat);

        // Depth test that always passes; nodes given this state also get render queue mode 3.
        ZBufferState zbuffer = _activeRenderer.createZBufferState();
        // The depth test always passes while depth is still written, so geometry with this state
        // draws over whatever is already in the buffer, and later geometry is tested against its
        // depth.
        zbuffer.setFunction(ZBufferState.TestFunction.Always);
        zbuffer.setWritable(true);
        materialToStateMap.put(Material.ZBufferAlways, zbuffer);
    }
    
    
    /**
     * Applies the registered state for the key to the node; ZBufferAlways also moves the node into
     * the transparent render queue. With no renderer stored, the same work is queued, and the
     * lookup happens only when the task runs.
     */
    public static void setMaterial(final Spatial node, final Material key) {
        if (_activeRenderer == null) {
            final Callable<?> task = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    RenderState state = getRenderState(key);
                    node.setRenderState(state);
                    
                    if (key == Material.ZBufferAlways) {
                        node.setRenderQueueMode(Renderer.QUEUE_TRANSPARENT);
                    }
                    
                    return null;
                }
            };
            
            // update places the task in jME's update queue, where it runs when the game loop next
            // executes that queue.
            GameTaskQueueManager.getManager().update(task);
        } else {
            node.setRenderState(getRenderState(key));
            
            if (key == Material.ZBufferAlways) {
                node.setRenderQueueMode(Renderer.QUEUE_TRANSPARENT);
            }
        }
    }
    
    
    /**
     * Sets a material state derived from the color, created and cached on first use, and deferred
     * like setMaterial while no renderer is stored.
     */
    public static void setColor(final Spatial node, final Color color) {
        if (_activeRenderer == null) {
            final Callable<?> task = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    RenderState state = getRenderState(color);
                    node.setRenderState(state);
                    return null;
                }
            };
            
            GameTaskQueueManager.getManager().update(task);
            
        } else {
            node.setRenderState(getRenderState(color));
        }
    }
    
    
    /**
     * Without alpha, the top byte of rgb is ignored and alpha is 255; with hasAlpha true, bits 24
     * to 31 become alpha. For example, 0x80FF0000 with hasAlpha gives red at alpha 128, which is a
     * different cache key from opaque red.
     */
    public static void setColor(final Spatial spatial, final int rgb, final boolean hasAlpha) {
        Color c = new Color(rgb, hasAlpha);
        setColor(spatial, c);
    }
    
    
    /**
     * Clears by state type rather than by instance: clearMaterial(node, Material.Red) removes
     * whatever material state the node holds, even one set from Material.Gray or from a color. The
     * render queue mode set for ZBufferAlways is not reset, and the work is deferred like
     * setMaterial.
     */
    public static void clearMaterial(final Spatial node, final Material key) {
        if (_activeRenderer == null) {
            final Callable<?> task = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    int stateType = getRenderState(key).getType();
                    node.clearRenderState(stateType);
                    return null;
                }
            };
            
            GameTaskQueueManager.getManager().update(task);

        } else {
            node.clearRenderState(getRenderState(key).getType());
        }
    }
    
    
    /**
     * Returns a new blend state on each call, with standard alpha blending and an alpha test that
     * keeps only fragments whose alpha is greater than the state's reference value. Returns null
     * before initialization.
     */
    public static BlendState makeBlendState() {
        if (_activeRenderer == null) {
            return null;
        }
        
        BlendState blend = _activeRenderer.createBlendState();

        blend.setBlendEnabled(true);
        blend.setSourceFunction(BlendState.SourceFunction.SourceAlpha);
        blend.setDestinationFunction(BlendState.DestinationFunction.OneMinusSourceAlpha);

        blend.setTestEnabled(true);
        blend.setTestFunction(BlendState.TestFunction.GreaterThan);

        return blend;
    }
    
    /**
     * Ambient and diffuse are the color's components scaled by 0.9, with alpha left unscaled;
     * Color.orange (255, 200, 0) gives (0.9, 0.706, 0, 1). Returns null for a null color or before
     * initialization.
     */
    private static MaterialState createRenderState(final Color color) {
        MaterialState state = null;
        
        if (color != null && _activeRenderer != null) {
            state = _activeRenderer.createMaterialState();
            
            // getRGBComponents(null) allocates a new array of four floats in the 0 to 1 range,
            // with alpha last.
            float[] rgba = color.getRGBComponents(null);
            float diffuseRatio = 0.9f;
            
            ColorRGBA c = new ColorRGBA(
                    diffuseRatio*rgba[0],
                    diffuseRatio*rgba[1],
                    diffuseRatio*rgba[2], 
                    rgba[3]);
            
            state.setAmbient(c);
            state.setDiffuse(c);
            state.setSpecular(defaultSpecularColor);
            state.setShininess(defaultShininess);
            state.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
        }
        
        return state;
    }
    

    
    /**
     * Builds a new, uncached state from packed 0xRRGGBB bits, ignoring the top byte, with alpha
     * given separately. For example, 0x336699 gives 51, 102 and 153, so ambient and diffuse become
     * (0.18, 0.36, 0.54, alpha). Specular is fixed at 0.75 and shininess at 100, unlike the color
     * cache's 32.
     */
    public static MaterialState createMaterial(int rgb, float alpha) {
        MaterialState rs = null;
        
        if (_activeRenderer != null) {
            rs = _activeRenderer.createMaterialState();
            int red = (rgb >> 16) & 0xFF;
            int green = (rgb >> 8) & 0xFF;
            int blue = (rgb >> 0) & 0xFF;
            float r = (float) red / 255f;
            float g = (float) green / 255f;
            float b = (float) blue / 255f;
            float diffuseRatio = 0.9f;
            
            rs.setAmbient(new ColorRGBA(diffuseRatio*r, diffuseRatio*g, diffuseRatio*b, alpha));
            rs.setDiffuse(new ColorRGBA(diffuseRatio*r, diffuseRatio*g, diffuseRatio*b, alpha));
            rs.setSpecular(new ColorRGBA(0.75f, 0.75f, 0.75f, alpha));
            rs.setShininess(100f);
            rs.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
        }
        
        return rs;
    }


    /**
     * Returns a pair meant to be applied together: index 0 is a material whose ambient and diffuse
     * are scaled by diffuseRatio with alpha set to opacity, and index 1 is a source-alpha blend
     * state. For example, r=1, g=0.5, b=0, diffuseRatio 0.8 and opacity 0.4 give (0.8, 0.4, 0,
     * 0.4). Returns null before initialization.
     */
    public static RenderState[] createTransparentRGBmaterial(final float r, final float g, final float b,
                                                             float opacity, final float diffuseRatio) {
        RenderState[] states = new RenderState[2];
        
        if (_activeRenderer == null) {
            return null;
        }
        
        // Set up blend state for transparency
        BlendState bs = DisplaySystem.getDisplaySystem().getRenderer().createBlendState();
        bs.setBlendEnabled(true);
        bs.setSourceFunction(BlendState.SourceFunction.SourceAlpha);
        bs.setDestinationFunction(BlendState.DestinationFunction.OneMinusSourceAlpha);
        bs.setEnabled(true);
        
        MaterialState materialState = _activeRenderer.createMaterialState();
        materialState.setAmbient(new ColorRGBA(diffuseRatio*r, diffuseRatio*g, diffuseRatio*b, opacity));
        materialState.setDiffuse(new ColorRGBA(diffuseRatio*r, diffuseRatio*g, diffuseRatio*b, opacity));
        materialState.setMaterialFace(MaterialState.MaterialFace.FrontAndBack);
        
        states[0] = materialState;
        states[1] = bs;
        
        return states;
    }
}
