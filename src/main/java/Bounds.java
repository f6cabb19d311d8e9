/**
 * A rectangle on the screen, such as the area a menu is laid out in.
 */
public final class Bounds {
	public int x;
	public int y;
	private int width;
	private int height;
	public Bounds(int x, int y, int width, int height){
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	public final int width(){
		return(width);
	}
	public final int height(){
		return(height);
	}
}
