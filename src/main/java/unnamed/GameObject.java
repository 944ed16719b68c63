package unnamed;

import javax.microedition.lcdui.Font;

public class GameObject {
	/**
	 * 控件对象的服务器数据
	 */
	public int[] data;

	/**
	 * 控件所在容器的句柄
	 */
	public LayoutContainer parent;

	/**
	 * 控件的服务器id
	 */
	public String name;
	/**
	 * 控件对象是否可见
	 */
	public boolean visible=true;
	
	/**
	 * 控件对象是否不参与排版（排版时跳过）
	 */
	boolean skipLayout;
	/**
	 * 控件是否被选中
	 */
	boolean selected;
	/**
	 * 控件是否可用
	 */
	private boolean enabled=true;

	private boolean fixed;

	int scrollRange;
	int contentHeight;
	int[] gridCell;
	public Object userData;
	
	/**
	 * 控件对象的宽度
	 */
	private int width;
	/**
	 * 控件对象的高度
	 */
	private int height;
	/**
	 * 该控件是否在containread中处于激活状态（脚本关键指令）
	 */
	public boolean active=true;

	private static final GameUtil idCounter = new GameUtil();

	public ScriptSession owner;

	public int layoutId;

	/**
	 * 字号
	 */
	public Font font=RequestTask.font;
	
	/**
	 * 裁剪矩形：0 x，1 y，2 宽，3 高
	 */
	public int[] clipRect=new int[4];

	final int[] copyData(){
		int[] copy=new int[data.length];
			System.arraycopy(data,0,copy,0,copy.length);
			return copy;
	}

	final void copyTo(GameObject copy){
		copy.enabled=enabled;
		copy.parent=parent;
		copy.name=name;
		copy.skipLayout=skipLayout;
		copy.fixed=fixed;
		copy.selected=selected;
		copy.visible=visible;
		copy.width=width;
		copy.height=height;
		copy.active=active;
		copy.layoutId=layoutId;
		if(gridCell!=null){
			copy.gridCell=new int[gridCell.length];
			System.arraycopy(gridCell,0,copy.gridCell,0,copy.gridCell.length);
		}
		copy.scrollRange=scrollRange;
		copy.contentHeight=contentHeight;
	}
	/**
	 * 创建对象的副本(set name empty string)
	 */
	public GameObject duplicate(ScriptSession session){
		// The copy gets an empty name and its own data array; copyTo then overwrites the flags and
		// the name, which is emptied again, but not data or owner.
		GameObject copy=new GameObject(session,copyData(),"");
		this.copyTo(copy);
		copy.name="";
		return copy;
	}
	/**
	 * 创建对象的一组副本（set name empty string）
	 * @param count 副本个数
	 * @return 副本数据
	 */
	public static Object[] createMany(ScriptSession session, GameObject original,int count){
		Object[] copies=new Object[count];
		for(int i=0;i<count;i++){
			GameObject copy=original.duplicate(session);
			// Returns the copies' data arrays, not the objects; each copy still registers itself
			// with the session and VM.
			copies[i]=copy.data;
		}
		return copies;
	}
	
	/**
	 * 控件对象的构造函数
	 * @param session 控件对象所处的脚本句柄
	 * @param content 控件对象的服务器数据
	 * @param name 控件对象的服务器id
	 */
	public GameObject(ScriptSession session,int[] content,String name) {
		this.data=content;
		this.name=name;
		owner=session;
		// Zero in slots 13 and 15 means no limit and becomes Integer.MAX_VALUE; this writes into
		// the caller's array, which is shared, not copied.
		if(content[13] == 0) {
			content[13] = Integer.MAX_VALUE;
		}
		if(content[15] == 0) {
			content[15] = Integer.MAX_VALUE;
		}
		this.data[29]=idCounter.nextCounter();
		
		owner.registerEntry(this);
		
		// Order matters: the counter and slot 1 are filled before the array is given to the VM,
		// and slot 33 then holds the VM handle used by remove and callbacks.
		data[1]=data[0];
		synchronized (owner.vm) {
			data[33] = owner.vm.pinObject(owner.vm.register(data));
		}
	}
	
	public void setFont(Font f){
		this.font=f;
	}

	public final Font getFont(){
		return font;
	}

	public final boolean isActive(){
		return active;
	}
	
	public void setActive(boolean active){
		this.active=active;
		markDirty();
	}
	
	/** 
	 * 设置控件对象是否不参与排版
	 * @param hidden true排版时跳过，false参与排版
	 */
	public final void setHidden(boolean hidden){
		skipLayout=hidden;
	}
	
	/**
	 * 设置控件对象的大小属性
	 * @param w 控件对象的宽度
	 * @param h 控件对象的高度
	 */
	public final void setSize(int w, int h) {
		width = w;
		height = h;
	}
	
	/**
	 * 得到控件对象的宽度
	 * @return 控件对象的宽度
	 */
	public final int getWidth() {
		return width;
	}
	
	/**
	 * 得到控件对象的高度
	 * @return 控件对象的高度
	 */
	public final int getHeight() {
		return height;
	}
	
	/**
	 * 增量设置控件对象的位置属性
	 */
	public void moveBy(int dx,int dy){
		// Slots 3 and 4 are local and 7 and 8 absolute, so both move together to stay in step.
		data[3]+=dx;
		data[4]+=dy;
		data[7]+=dx;
		data[8]+=dy;
	}
	/**
	 * 返回包含控件对象的最近页面
	 * @return 控件对象所处的页面，没有则为null
	 */
	public final Page getContainer() {
		if(parent instanceof Page){
			return (Page)parent;
		}else{
			if(parent!=null)
				return this.parent.getContainer();
			else 
				return null;
		}
	}
	
	/**
	 * 设置控件对象在网格排版中的单元格（见LayoutContainer.layoutGridCells）
	 * @param column 单元格列
	 * @param row 单元格行
	 * @param columnSpan 跨列数
	 * @param rowSpan 跨行数
	 * @param top 上边距
	 * @param bottom 下边距
	 * @param left 左边距
	 * @param right 右边距
	 */
	public final void setGridCell(int column, int row, int columnSpan, int rowSpan, int top, int bottom, int left, int right) {
		gridCell = new int[8];
		gridCell[0] = column;
		gridCell[1] = row;
		gridCell[2] = columnSpan;
		gridCell[3] = rowSpan;
		gridCell[4] = top;
		gridCell[5] = bottom;
		gridCell[6] = left;
		gridCell[7] = right;
	}
	
	/** 返回控件对象的选中状态
	 * 
	 * @return 选中状态
	 */
	public final boolean isSelected() {
		return selected;
	}
	
	/** 设置控件对象可见属性
	 * 
	 * @param isVisible 可见属性
	 */
	public final void setVisible(boolean isVisible) {
		this.visible = isVisible;
	}

	/**
	 * 设置该控件是否可用
	 * @param enabled
	 */
	public final void setEnabled(boolean enabled){
		this.enabled=enabled;
	}
	
	/**
	 * 设置控件对象的位置大小
	 * @param x 位置x
	 * @param y 位置y
	 * @param w 宽度
	 * @param h 高度
	 */
	public void setBounds(int x,int y,int w,int h) {
		setPosition(x,y);
		// Only the width is trimmed to the screen's right edge; height and negative x are left
		// alone.
		if(x+w>GameConfig.screenWidth){
			w=GameConfig.screenWidth-x;
		}
		data[5]=w;
		data[6]=h;
		if(visible){
			// Slot 26, when nonzero, is a script callback given the VM handle and the final
			// bounds, and runs only while visible.
			if(data[26]!=0){
				synchronized(owner.vm){
					owner.vm.callFunction(data[26],new int[]{
							data[33],x,y,w,h});
				}
			}
		}
	}
	
	/**
	 * 设置控件对象的位置
	 * @param x 位置x
	 * @param y 位置y
	 */
	public void setPosition(int x,int y) {
		data[3] = x;
		data[4] = y;
		// Absolute position adds every ancestor's local offset, so parent must be set before this
		// is called.
		data[7] = getAbsoluteX();
		data[8] = getAbsoluteY();
	}

	public final void setExtent(int width,int height){
		data[5]=width;
		data[6]=height;
	}

	public final void setMinimum(int minWidth,int minHeight){
		data[14]=minWidth;
		data[16]=minHeight;
	}
	
	/**
	 * 设置边界框对象的边界宽度
	 * @param top 上边框
	 * @param bottom 下边框
	 * @param left 左边框
	 * @param right 右边框
	 */
	public final void setMargins(int top,int bottom,int left,int right){
		data[10]=top;
		// Slot order is left 9, top 10, right 11, bottom 12, unlike the argument order.
		data[9]=left;
		data[11]=right;
		data[12]=bottom;
	}
	
	/**
	 * 得到控件对象的位置x（包含父容器偏移）
	 * @return 位置x
	 */
	public final int getAbsoluteX(){
		int sum=data[3];
		LayoutContainer p=this.parent;
		while(p!=null){
			sum+=p.data[3];
			p=p.parent;
		}
		return sum;
	}

	/**
	 * 得到控件对象的位置y（包含父容器偏移）
	 * @return 位置y
	 */
	public final int getAbsoluteY(){
		int sum=data[4];
		LayoutContainer p=this.parent;
		while(p!=null){
			sum+=p.data[4];
			p=p.parent;
		}
		return sum;
	}
	
	public final void setFixed(boolean fixed){
		this.fixed=fixed;
		markDirty();
	}
	
	/**
	 * 需要重新排版
	 */
	public final void markDirty(){
		if(this instanceof Page){
			((Page)this).dirty=true;
		}else{
			Page p=getContainer();
			if(p!=null){
				p.dirty=true;
			}
		}
	}
	
	public final boolean isFixed(){
		return fixed;
	}
	
	/**
	 * 运行时删除对象但不删除服务器id
	 */
	public final void remove(){
		synchronized(owner.vm){
		// The server id in name is kept; only the VM object is dropped, and a second call does
		// nothing.
		if (owner.vm.resolve(data[33])!=null)
			owner.vm.freeSlot(data[33]);
		}
	}
	
	public final boolean hasOverflowingAncestor() {
		LayoutContainer container = this.parent;
		while (container != null) {
			if (container.hasOverflow)
				return true;
			container = container.parent;
		}
		return false;
	}
	
	public final void computeClipRect(int[] rect) {
		if (parent != null) {
			// Works out the parent's clip rectangle first, recursively, then crops this object's
			// offset box to it.
			parent.computeClipRect(parent.clipRect);
			GameUtil.intersectRect(data[7] + data[31],
					data[8] + data[32],
					data[5], data[6],parent.clipRect[0],parent.clipRect[1], parent.clipRect[2], parent.clipRect[3], rect);
		} else {
			rect[0] = data[7] + data[31];
			rect[1] = data[8] + data[32];
			rect[2] = data[5];
			rect[3] = data[6];
		}
	}
}
