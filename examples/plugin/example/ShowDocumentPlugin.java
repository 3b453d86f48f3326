package example;

import com.tallezo.maplesim.plugin.MapleSimPlugin;
import com.tallezo.maplesim.plugin.event.MapleSimFileEvent;

/**
 * The example plug-in: the descriptor example.xml names this class, and the program creates it
 * once at start. It overrides one of the notifications a plug-in may receive.
 */
public class ShowDocumentPlugin extends MapleSimPlugin {

    public void fileNotification(MapleSimFileEvent event) {
        System.out.println(getName() + ": " + event.getEventType() + " " + event.getFilename());
    }
}
