package unnamed;

import java.util.Vector;

public final class Page extends LayoutContainer {
	public boolean paintsChildren;
	public String tickHandler;
	public String inputHandler;

	public int[][] pathValues = new int[4][];
	public int[] sortKeys;
 
	public static GameObject dragTarget;
	public static GameObject dropTarget;

	public boolean highlighted;
	public static boolean dragging;
	public Object[][] pathObjects = new Object[4][];
	public Object[][] pathTargets = new Object[4][];
	public boolean dirty;
	public String focusHandler;
	public boolean enabled = true;
	public GameObject focusedNode;
	public String paintHandler;
	public boolean transparent;
	public boolean ignoreBusy;
	public boolean closing;
	public boolean hidden;
	public boolean keepOnTop;
	public Page(ScriptSession session, int dataHandle, int[] data, boolean paintsChildren, String name)
	{
		super(session, dataHandle, data, name);
		this.paintsChildren = paintsChildren;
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
				int[] args = new int[6];
				args[0] = object.data[33];
				args[1] = value;
				owner.vm.callFunction(object.data[23], args);
			}
		}
	}
	/**
	 * entries and values are parallel and always grow together. kinds is read only when event is
	 * 4 (paint). data[34] is queued with kind 0 before the children and data[35] with kind 2 after
	 * them, so their order in the vectors matters. handler is the page's own handler for the event.
	 */
	public void collectPending(int event,int handler, Vector entries, Vector values, Vector kinds)
	{
		if (event == 4 && data[34] > 0)
		{
			entries.addElement(this);
			values.addElement(new Integer(data[34]));
			kinds.addElement(new Integer(0));
		}
		if (handler != 0 && active)
		{
			entries.addElement(this);
			values.addElement(new Integer(handler));
			if (event == 4)
			{
				kinds.addElement(new Integer(0));
			}
		}
		collectItems(event,entries, values, kinds);
		if (event == 4 && data[35] > 0)
		{
			entries.addElement(this);
			values.addElement(new Integer(data[35]));
			kinds.addElement(new Integer(2));
		}
	}

	/**
	 * Takes a snapshot of the collected vectors into slot index. The path arrays have 4 slots, so
	 * index must be 0 to 3. Sort keys are rebuilt only when event is 4.
	 */
	public final  void storeEntries(int event,Vector entries, Vector values, Vector kinds,int index)
	{
		int size = entries.size();
		pathObjects[index] = new Object[size];
		pathTargets[index] = new Object[size];
		pathValues[index] = new int[size];
		CommandChannel vm = owner.getVm();
		if (event == 4)
		{
			sortKeys = new int[size];
		}
		synchronized (vm)
		{
			for  (int i = 0; i < size; i++)
			{
				GameObject entry =  (GameObject) entries.elementAt(i);
				pathObjects[index][i] = entry;
				pathTargets[index][i] = entry.data;
				pathValues[index][i] =  ((Integer) values.elementAt(i)).intValue();
				if (event == 4)
				{
					sortKeys[i] = ((Integer) kinds.elementAt(i)).intValue();
				}
			}
		}
	}
	/**
	 * Walks from node up to the root and collects every node whose data[19] (focus handler) is
	 * positive, innermost first.
	 */
	public void collectFocusHandlers(GameObject node, Vector entries, Vector values)
	{
		if (node != null)
		{
			if (node.data[19] > 0)
			{
				entries.addElement(node);
				values.addElement(new Integer(node.data[19]));
			}
			if (node.parent != null)
			{
				collectFocusHandlers(node.parent, entries, values);
			}
		}
	}
   
	/**
	 * True when node is focusedNode or any ancestor of it. Always false while focusedNode is null.
	 */
	public final  boolean isDescendant(GameObject node)
	{
		boolean retVal=false;
		if (this.focusedNode != null) 
		{
			if (node != focusedNode)
			{
				GameObject parent = focusedNode.parent;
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
