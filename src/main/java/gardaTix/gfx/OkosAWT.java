/*
 * Declares nested AWT applet and canvas subclasses that each carry an extra font field, which only
 * the canvas can set.
 */
package gardaTix.gfx;

import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Font;

public class OkosAWT {

	public static class OkosApplet extends Applet {
		protected Font font2;
	}

	public static class OkosCanvas extends Canvas {
		protected Font font2;

		public void setFont2(Font o_font2) {
			font2 = o_font2;
		}
	}
}
