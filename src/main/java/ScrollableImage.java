/*
 * Positions an image within a 240 by 320 area whose top-left corner is the game's offsetX and
 * offsetY. The image starts centred and is clamped after each move so it stays inside that area.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollableImage {
	private int x;
	private int y;
	private GameScreen game;
	private Image image;
	private int imageWidth;
	private int imageHeight;
	public ScrollableImage(GameScreen game, Image image) {
		this.game = game;
		setImage(image);
		center();
	}
	private void center(){
		x = game.offsetX + (240 - imageWidth) / 2;
		y = game.offsetY + (320 - imageHeight) / 2;
	} 
	public final void setImage(Image image){
		this.image = image;
		imageWidth = this.image.getWidth();
		imageHeight = this.image.getHeight();
	}
	public final int getX(){
		return(x + 3);
	}
	public final int getY(){
		return(y + 1);
	}
	/**
	 * The upper bound is applied last, so an image larger than the area ends pinned with its right
	 * or bottom edge at the area's edge: a 300-wide image sits at offsetX - 60.
	 */
	public final void move(int dx, int dy){
		int maxOffsetX = game.offsetX + (240 - imageWidth);
		int maxOffsetY = game.offsetY + (320 - imageHeight);
		x = x + dx;
		y = y + dy;
		if(x < game.offsetX)
			x = game.offsetX;
		if(x > maxOffsetX)
			x = maxOffsetX;
		if(y < game.offsetY)
			y = game.offsetY;
		if(y > maxOffsetY)
			y = maxOffsetY;
	}
	public final void draw(Graphics g){
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
