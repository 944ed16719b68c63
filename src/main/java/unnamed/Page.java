package unnamed;

import java.util.Vector;

public final class Page extends LayoutContainer {
	public boolean forward;
	public String tooltip;
	public String title;

	public int[][] pathValues = new int[4][];
	public int[] sortKeys;
 
	public static GameObject dragTarget;
	public static GameObject dropTarget;

	public boolean highlighted;
	public static boolean dragging;
	public Object[][] pathObjects = new Object[4][];
	public Object[][] pathTargets = new Object[4][];
	public boolean dirty;
	public String text;
	public boolean enabled = true;
	public GameObject parentNode;
	public String hint;
	public boolean transparent;
	public boolean ignoreBusy;
	public boolean closing;
	public boolean hidden;
	public boolean keepOnTop;
	public Page(ScriptSession vm, int para, int[] layout, boolean forward, String name)
	{
		super(vm, para, layout, name);
		this.forward = forward;
	}
	public final void moveBy(int x, int y)
	{
		data[7] += x;
		data[8] += y;
		this.setPosition(data[3] + x, data[4] += y);
	}

	/**
	 * Calls the script function in data[23], if there is one, with data[33] and 0 when grabbed or
	 * 1 when released. The call holds the script VM lock.
	 */
	public void setGrabbed(GameObject object, boolean grabbed)
	{
		object.selected = grabbed;
		int value = grabbed ? 0 : 1;
		if (object.data[23] != 0)
		{
			synchronized (owner.vm) {
				int[] args12 = new int[6];
				args12[0] = object.data[33];
				args12[1] = value;
				owner.vm.callFunction(object.data[23], args12);
			}
		}
	}
	/**
	 * _vc and _vi are parallel and always grow together. _vk is read only when mouseState is 4.
	 * data[34] is queued with kind 0 before the children and data[35] with kind 2 after them, so
	 * their order in the vectors matters.
	 */
	public void collectPending(int mouseState,int key, Vector _vc, Vector _vi, Vector _vk)
	{
		if (mouseState == 4 && data[34] > 0)
		{
			_vc.addElement(this);
			_vi.addElement(new Integer(data[34]));
			_vk.addElement(new Integer(0));
		}
		if (key != 0 && active)
		{
			_vc.addElement(this);
			_vi.addElement(new Integer(key));
			if (mouseState == 4)
			{
				_vk.addElement(new Integer(0));
			}
		}
		collectItems(mouseState,_vc, _vi, _vk);
		if (mouseState == 4 && data[35] > 0)
		{
			_vc.addElement(this);
			_vi.addElement(new Integer(data[35]));
			_vk.addElement(new Integer(2));
		}
	}

	/**
	 * Takes a snapshot of the collected vectors into slot index. The path arrays have 4 slots, so
	 * index must be 0 to 3. Sort keys are rebuilt only when mouseState is 4.
	 */
	public final  void storeEntries(int mouseState,Vector _vc, Vector _vi, Vector _vk,int index)
	{
		int size = _vc.size();
		pathObjects[index] = new Object[size];
		pathTargets[index] = new Object[size];
		pathValues[index] = new int[size];
		CommandChannel vm = owner.getVm();
		if (mouseState == 4)
		{
			sortKeys = new int[size];
		}
		synchronized (vm)
		{
			for  (int i = 0; i < size; i++)
			{
				GameObject obj =  (GameObject) _vc.elementAt(i);
				pathObjects[index][i] = obj;
				pathTargets[index][i] = obj.data;
				pathValues[index][i] =  ((Integer) _vi.elementAt(i)).intValue();
				if (mouseState == 4)
				{
					sortKeys[i] = ((Integer) _vk.elementAt(i)).intValue();
				}
			}
		}
	}
	/**
	 * Walks from node up to the root and collects every node whose data[19] is positive, innermost
	 * first.
	 */
	public void collectTicks(GameObject node, Vector _vc, Vector _vi)
	{
		if (node != null)
		{
			if (node.data[19] > 0)
			{
				_vc.addElement(node);
				_vi.addElement(new Integer(node.data[19]));
			}
			if (node.parent != null)
			{
				collectTicks(node.parent, _vc, _vi);
			}
		}
	}
   
	/**
	 * True when node is parentNode or any ancestor of it. Always false while parentNode is null.
	 */
	public final  boolean isDescendant(GameObject node)
	{
		boolean retVal=false;
		if (this.parentNode != null) 
		{
			if (node != parentNode)
			{
				GameObject parent = ((GameObject) parentNode).parent;
				while (parent != null) {
					if (parent == node)
					{
						return true;
					}
					parent = parent.parent;
				}
				retVal=false;
			}
			else retVal=true;
		}
		return retVal;
	}
}
