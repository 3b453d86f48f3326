/*
 * Shows a line of text as a heads-up label drawn in screen space over the 3D scene. The
 * constructor builds a node under the canvas scene root with an alpha-blended, textured quad in
 * the ortho render queue, whose texture image is a painted 2D text element. updateHUD repaints
 * that element and queues a texture release on the render thread so the new text reaches the
 * screen. deleteHUD detaches the node.
 */
package com.tallezo.visualmodeling.msg.components;

import com.jme.image.Texture;
import com.jme.image.Texture2D;
import com.jme.math.Vector3f;
import com.jme.renderer.ColorRGBA;
import com.jme.renderer.Renderer;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.shape.Quad;
import com.jme.scene.state.BlendState;
import com.jme.scene.state.TextureState;
import com.jme.system.DisplaySystem;
import com.jme.util.GameTaskQueueManager;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;

import java.util.concurrent.Callable;

public class MsgHUD
{
    private MsgPainted2DTextElement HUDlabelImage;
    private TextureState hudTextureState;

    private Node hudNode=null;

    /**
     * The quad and the painted text image share these sizes, so the text is not stretched on the
     * quad.
     */
    private static final int HUD_TEXT_ELEMENT_WIDTH = 512;
    private static final int HUD_TEXT_ELEMENT_HEIGHT = 32;

    public MsgHUD()
    {
        DisplaySystem display = DisplaySystem.getDisplaySystem();
        hudNode = new Node("hudNode");

        // The canvas panel must exist before construction; if its scene root is null, the node is
        // built but never attached, so nothing draws.
        Node root = VisualModelerFrameWindow.getCanvasPanel().getSceneRoot();
        if (root != null)
            root.attachChild(hudNode);

        // Alpha blending lets the transparent, unpainted pixels of the text image show the scene
        // beneath.
        BlendState bs = display.getRenderer().createBlendState();
        bs.setBlendEnabled(true);
        bs.setSourceFunction(BlendState.SourceFunction.SourceAlpha);
        bs.setDestinationFunction(BlendState.DestinationFunction.OneMinusSourceAlpha);
        bs.setTestEnabled(false);
        bs.setEnabled(true);
        hudNode.setRenderState(bs);

        Quad hudQuad = new Quad("labelImage",HUD_TEXT_ELEMENT_WIDTH,HUD_TEXT_ELEMENT_HEIGHT);
        hudQuad.setRenderQueueMode(Renderer.QUEUE_ORTHO); // ortho render queue

        // hud is centered horizontally
        int halfX = display.getWidth()/2;
        // The vertical position is one twelfth of the screen height, so the label sits
        // near one edge rather than at the centre.
        int labelY = display.getHeight()/12;
        hudQuad.setLocalTranslation(new Vector3f(halfX,labelY,0));
        // A Quad is centred on its origin, so halfX centres it across the screen; the negative Y
        // scale flips it vertically.
        hudQuad.setLocalScale(new Vector3f(1,-1,1));
        hudQuad.setLightCombineMode(Spatial.LightCombineMode.Off);
        hudNode.attachChild(hudQuad);
        hudNode.updateRenderState();

        HUDlabelImage = new MsgPainted2DTextElement(HUD_TEXT_ELEMENT_WIDTH,HUD_TEXT_ELEMENT_HEIGHT,true);
        Texture tempTextureHUD = new Texture2D();
        tempTextureHUD.setApply(Texture.ApplyMode.Modulate);
        tempTextureHUD.setBlendColor(new ColorRGBA(1,1,1,1));  // set to fully opaque
        tempTextureHUD.setMagnificationFilter(Texture.MagnificationFilter.Bilinear); // smooth it
        tempTextureHUD.setImage(HUDlabelImage);
        tempTextureHUD.setMinificationFilter(Texture.MinificationFilter.BilinearNoMipMaps);
        hudTextureState = display.getRenderer().createTextureState();
        hudTextureState.setTexture(tempTextureHUD);
        hudTextureState.setEnabled(true);

        hudQuad.setRenderState(hudTextureState);
        hudQuad.updateRenderState();
    }

    public void deleteHUD()
    {
        if(hudNode!=null)
        {
            hudNode.removeFromParent();
            // After this, getHUDNode returns null, but updateHUD still repaints the image because
            // it never touches the node.
            hudNode = null;
        }
    }

    public Node getHUDNode()
    {
        return this.hudNode;
    }

    public void updateHUD(String label)
    {
        HUDlabelImage.setValue(label);
        // The release runs on the render thread through the update queue, so the next draw uploads
        // the repainted image.
        GameTaskQueueManager.getManager().update(new Callable<Void>() { public Void call() throws Exception {
            hudTextureState.deleteAll();
            return null;
          } });
    }
}
