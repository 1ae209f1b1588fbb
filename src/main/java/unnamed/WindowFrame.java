/*
 * A full-width overlay frame whose content area starts 25 pixels below the top, leaving room for a
 * title bar. It paints a white window with a black border and a three-band title bar. It closes
 * itself by clearing layer 1 on key codes 8, 99 or 98 and whenever it is left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WindowFrame extends BaseScreen {

	public WindowFrame() {
		setStyle((byte)1);
		
		x = baseX;
		y = baseY + 25;
		width = baseWidth;
		height = baseHeight - 25;
	}
	
	public final void paintBackground(Graphics g) {
		g.setFont(Resources.defaultFont);
		//bg 绘制窗口背景
		int _y = baseY;
		int _x = baseX;
		int _width = baseWidth;
		int _height = baseHeight;
		
		// The clip is reset to the whole frame, because paint state from earlier drawing may still
		// be active.
		g.setClip(_x, _y, _width, _height);
		//背景白色填充
		g.setColor(0xffffff);
		g.fillRect(_x, _y, _width, _height);
		
		g.setColor(0x000000);
		g.drawRect(_x, _y, _width - 1, _height - 1);

		_width = baseWidth;
		_height = baseHeight;
		
		//绘制标题栏
		final int TITLE_BAR_TOP_COLOR = 0x59A9DE;
		final int TITLE_BAR_MIDDLE_COLOR = 0x3296D4;
		final int TITLE_BAR_BOTTOM_COLOR = 0x3F770A;
		
		// The bands of 12, 11 and 2 pixels add up to 25, the same offset applied to y in the
		// constructor, so the content starts just below the title bar.
		_height = 12;
		
		g.setColor(TITLE_BAR_TOP_COLOR);
		g.fillRect(_x, _y, _width, _height);
		_y += _height;
		_height = 11;
		g.setColor(TITLE_BAR_MIDDLE_COLOR);
		g.fillRect(_x, _y, _width, _height);

		_y += _height;
		_height = 2;
		g.setColor(TITLE_BAR_BOTTOM_COLOR);
		g.fillRect(_x, _y, _width, _height);
	}
	
	public final void onUpdate() {
		if(GameCore.instance.keyCode == 8 || GameCore.instance.keyCode == 99 || GameCore.instance.keyCode == 98) {
			GameContext.layers[1] = null;
		}
	}
	
	public final void onLeave() {
		GameContext.layers[1] = null;
	}
	
	public final void paintChildren(Graphics g) {
		super.paintChildren(g);
	}
}
