package lib.com.sp.common.gui.draw;

/**
 * Represents an (X, Y) point on a 2D plane.
 *
 */
public final class Point {

    /**
     * Mutable on purpose: callers move a point in place through the setters rather than making a
     * new one, so a shared instance changes for every holder.
     */
    private int x;
    private int y;
    
    /**
     * Constructor.
     * @param newX
     * @param newY
     */
    public Point(int newX, int newY) {
        this.x = newX;
        this.y = newY;
    } //...Constructor
    
    /**
     * Gets the X position.
     * @return
     */
    public final int getX() {
        return this.x;
    } //...getX()
    
    /**
     * Sets the X position.
     * @param newX
     */
    public final void setX(int newX) {
        this.x = newX;
    } //...setX()
    
    /**
     * Gets the Y position.
     * @return
     */
    public final int getY() {
        return this.y;
    } //...getY()

    /**
     * Sets the Y position.
     * @param newY
     */
    public final void setY(int newY) {
        this.y = newY;
    } //...setY()
    
} //...Point
