// Stand-in for Xaero's Minimap HUD modules: the minimap module and its current session, which
// the host sets (null before).
package xaero.hud.minimap;

import xaero.hud.minimap.module.MinimapSession;

public class BuiltInHudModules {
    public static final Module MINIMAP = new Module();

    public static class Module {
        private volatile MinimapSession session;

        public Object getCurrentSession() {
            return session;
        }

        public void setCurrentSession(MinimapSession session) {
            this.session = session;
        }
    }
}
