/*
 * Draws a horizontal bar whose filled width is proportional to value out of maxValue, framed by a
 * bevelled border; the bar starts full.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar {
	private int x;
	private int y;
	private int width;
	private int height;
	private int maxValue;
	private int value;
	private int borderRed;
	private int borderGreen; 
	private int borderBlue;
	private int fillRed;
	private int fillGreen;
	private int fillBlue;
	private boolean visible;
	public ProgressBar(int x, int y, int width, int height, int borderRed, int borderGreen, int borderBlue, int fillRed, int fillGreen, int fillBlue, int maxValue){
		this.x = x; 
		this.y = y; 
		this.width = width; 
		this.height = height;
		this.maxValue = maxValue;
		value = this.maxValue;
		this.borderRed = borderRed; this.borderGreen = borderGreen; this.borderBlue = borderBlue; 
		this.fillRed = fillRed; this.fillGreen = fillGreen; this.fillBlue = fillBlue;
		visible = true;
	}
	/**
	 * Clamps to the range 0 to maxValue, so draw never fills beyond the frame or with a negative
	 * width.
	 */
	public final void setValue(int value){
		this.value = value;
		if(this.value < 0) this.value = 0;
		if(this.value > maxValue) this.value = maxValue;
	}
	public final void draw(Graphics g){
		if(visible == false) return;
		g.setColor(fillRed, fillGreen, fillBlue); 
		// maxValue must be nonzero. For example, value 30, width 100 and maxValue 120 fill 25
		// pixels, with integer division rounding down.
		g.fillRect(x + 1, y + 1, ((value * width) / maxValue), height);
		// Half-intensity top and left lines at the origin sit behind the full-colour frame, which
		// is drawn one pixel down and right.
		g.setColor(borderRed / 2, borderGreen / 2, borderBlue / 2);
		g.drawLine(x, y, x + width, y);
		g.drawLine(x, y, x, y + height);
		g.setColor(borderRed, borderGreen, borderBlue);
		g.drawRect(x + 1, y + 1, width, height);
	}
}
