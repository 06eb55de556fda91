/*
 * Holds one cell's place in a composite grid: the layout direction and x/y position, fixed at
 * construction, plus a group id and isolation flag that ComplexComposite.buildGroups fills in
 * later.
 */
package app.complex;

public class ComplexInfo {

	/**
	 * ComplexComposite passes its noNegative flag here.
	 */
	public final boolean isMainScrollbar;
	
	public final boolean isHorizontalLayout;
	public final byte gridPosX;
	public final byte gridPosY;
	
	public byte screenDataGroupId;
	
	/**
	 * True only for a cell that ends up alone in its group after buildGroups.
	 */
	public boolean isComplexQuestionIsolated = false;
	

	public ComplexInfo(boolean isMainScrollbar, boolean isHorizontalLayout, byte complexGridPosX, byte complexGridPosY) {
		this.isMainScrollbar = isMainScrollbar;
		this.isHorizontalLayout = isHorizontalLayout;
		this.gridPosX = complexGridPosX;
		this.gridPosY = complexGridPosY;
	}
	

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ComplexInfo: [");
		sb.append("isMainScrollbar=" + isMainScrollbar);
		sb.append(", isHorizontalLayout=" + isHorizontalLayout);
		sb.append(", complexGridPosX=" + gridPosX);
		sb.append(", complexGridPosY=" + gridPosY);
		sb.append(", complexScreenDataGroupId=" + screenDataGroupId);
		sb.append(", isComplexQuestionIsolated=" + isComplexQuestionIsolated);
		sb.append("]");
		return sb.toString();
	}

}
