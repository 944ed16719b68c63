/*
 * Holds an ordered list of child game objects and lays them out in one of several modes. It also
 * scrolls them and tears them down. layout runs measureChildren, which sizes and places the
 * children and sets hasOverflow and the visible range, then layoutChildren, which applies
 * alignment and places the scroll bar. scrollBy shifts every child, clamps the shift against the
 * scroll bar's range and rebuilds firstVisible and lastVisible, which adjustScroll and the
 * item-stepping methods read. Paint and tick collection, refreshChildren and the final hit checks
 * skip children marked fixed, so the fixed flag set by layout and scrolling decides what is drawn,
 * ticked and hit. Removal runs each child's script callback through the owner's VM, clears page
 * focus and unregisters the child.
 */
package unnamed;

import java.util.Vector;

public class LayoutContainer extends GameObject {
  
  /**
   * Child order is layout order, paint order and hit-test order, and in the hit tests the first
   * match wins; each read casts the element to GameObject.
   */
  public Vector children = new Vector();
  /**
   * When set, paint collection emits the container itself with type 1 instead of descending into
   * its children.
   */
  public boolean collapsed;
  /**
   * Chooses the in-view test in scrollBy, turns on the partial-edge check in adjustScroll and
   * picks which height column mode tests for overflow.
   */
  public boolean vertical;
  /**
   * Set by column mode and the grid layouts when not all children fit; it gates painting, ticking
   * and hit-testing of the scroll bar.
   */
  public boolean hasOverflow;
  /**
   * Slot 0 is the mode. Slots 1 and 2 are the horizontal and vertical gaps in most modes, or the
   * north and south gaps in border mode. Slot 3 is the alignment read by layoutChildren, or the
   * west gap in border mode. Slots 4 and 5 are rows and columns, or cell width and height, or the
   * east gap.
   */
  private int[] layoutParams = new int[6];
  /**
   * Index of the first child in view, or -1 when none; adjustScroll passes it straight to
   * elementAt, so it must be valid before that call.
   */
  public int firstVisible = -1;
  public int lastVisible = -1;
  /**
   * Optional; scroll position and range live on it, so without it scrollBy moves children with no
   * clamping.
   */
  ScoreItem scrollBar;
  /**
   * Shared by all instances and held only around setExtent in column mode.
   */
  private static Object layoutLock = new Object();
  
  /**
   * visible is forced true; in this class visible decides whether the row and column modes resize
   * the container and whether a grid child fills its cell.
   */
  public LayoutContainer(ScriptSession session, int dataHandle, int[] data, String name) {
    super(session, data, name);
    visible = true;
  }
  
  /**
   * Builds a new container from copyData() and lets copyTo transfer the rest; nothing in this
   * method adds children to the copy.
   */
  public GameObject duplicate(ScriptSession session) {
    LayoutContainer c = new LayoutContainer(session, 0, copyData(), null);
    copyTo(c);
    return c;
  }
  
  /**
   * Returns each child's data array in child order, not the children themselves.
   */
  public final Object[] getChildData() {
    Object[] arr = new Object[children.size()];
    for (int i = 0; i < arr.length; i++) {
      arr[i] = ((GameObject)children.elementAt(i)).data;
    }
    return arr;
  }
  
  /**
   * The array is a snapshot, so later adds or removes do not change it.
   */
  public final Object[] toArray() {
    Object[] arr = new Object[children.size()];
    children.copyInto(arr);
    return arr;
  }
  
  /**
   * An index outside 0..size-1 makes elementAt throw ArrayIndexOutOfBoundsException, as in
   * getChildAt.
   */
  public final Object getChildDataAt(int idx) {
    return ((GameObject)children.elementAt(idx)).data;
  }
  
  public final Object getChildAt(int idx) {
    return children.elementAt(idx);
  }

  public boolean multiSelect;// set by script native 22303; nothing reads it yet

  /**
   * The first selected child (see GameObject.isSelected), or null.
   */
  public final GameObject getSelectedEntry() {
    for (int i = 0; i < children.size(); i++) {
      GameObject child = (GameObject)children.elementAt(i);
      if (child.isSelected()) return child;
    }
    return null;
  }
  
  /**
   * Each copy is duplicated with this container's owner and attached, then its data[30] gets its
   * ordinal. With count 3 the copies get 0, 1 and 2, however many children existed before. A count
   * of 0 or less adds nothing.
   */
  public final void addCopies(GameObject original, int count) {
    GameObject copy;
    for (int i = 0; i < count; i++) {
      copy = original.duplicate(owner);
      add(copy);
      copy.data[30] = i;
    }
  }
  
  /**
   * Re-adding goes through add, so attachChild runs again: the parent is set, data[17] is
   * recomputed and the container is marked dirty.
   */
  public final void moveToEnd(int idx) {
    GameObject child = (GameObject)children.elementAt(idx);
    children.removeElementAt(idx);
    add(child);
  }
  
  /**
   * Same as moveToEnd but inserts at index 0, which shifts every other child's index up by one.
   */
  public final void moveToFront(int idx) {
    GameObject child = (GameObject)children.elementAt(idx);
    children.removeElementAt(idx);
    insert(child, 0);
  }
  
  /**
   * Assigns the scroll bar and makes this container its parent
   */
  public final void setScrollBar(ScoreItem bar) {
    scrollBar = bar;
    scrollBar.parent = this;
  }
  
  public final ScoreItem getScrollBar() {
    return scrollBar;
  }
  
  /**
   * The id is set after attaching; findById matches on it, and border layout looks up ids 0 to 4.
   */
  public final void addWithId(GameObject child, int id) {
    add(child);
    child.layoutId = id;
  }
  
  public final void add(GameObject child) {
    children.addElement(child);
    attachChild(child);
  }
  
  /**
   * index may equal the size, which appends; a larger index makes the Vector throw.
   */
  public final void insert(GameObject child, int index) {
    children.insertElementAt(child, index);
    attachChild(child);
    
  }
  
  /**
   * Compares by identity, not equals, so an equal but distinct object is not found.
   */
  public final int indexOf(GameObject target) {
    int cnt = children.size();
    for (int i = 0; i < cnt; i++) {
      if ((target == children.elementAt(i))) {
        return i;
      }
    }
    return -1;
  }
  
  private void attachChild(GameObject child) {
    child.parent = this;
    // A child's data[17] becomes one more than this container's, so a chain of nested containers
    // counts up by one per level: 2 here gives 3 to the children.
    child.data[17] = data[17] + 1;
    markDirty();
  }
  
  /**
   * Children keep positions relative to this container, so after the move only their cached
   * absolute coordinates need refreshing.
   */
  public void moveBy(int xOffset, int yOffset) {
    super.moveBy(xOffset, yOffset);
    updateChildBounds();
  }
  
  /**
   * Scrolls so that newTarget, the item being moved to from target, comes into view. It acts only
   * when newTarget is fixed, or in a vertical list when it is cut by the top or bottom edge. y is
   * the offset handed to scrollBy, where a positive value moves content down.
   */
  public final void adjustScroll(GameObject target, GameObject newTarget) {
    if ((target == newTarget))return;
    boolean partial = false;
    if (vertical) {
      // Example: in a container 100 high, a child at top 90 and height 20 spans 90..110 and
      // crosses the bottom edge, so partial is true; a child at -10 with height 20 crosses the
      // top.
      partial = ((newTarget.data[4] < 0) && (newTarget.data[4] + newTarget.data[6] > 0)) || ((newTarget.data[4] < data[6]) && ((newTarget.data[4] + newTarget.data[6]) > data[6]));
    }
    
    if (newTarget.isFixed() || partial) {
      int x = 0;
      int y = 0;
      
      GameObject first, last;
      // scrollBy rebuilds these indexes on each call; a value of -1 here would make elementAt
      // throw.
      first = (GameObject)children.elementAt(firstVisible);
      last = (GameObject)children.elementAt(lastVisible);
      
      // Moving to the first child scrolls by the current position, which lets scrollBy return the
      // offset to 0.
      if (children.elementAt(0) == newTarget) { //top
        if (scrollBar!= null)y = scrollBar.position;
      } else if (newTarget == children.elementAt(children.size() -1)) { //bottom
        int lastY = last.data[4]+last.data[6];
        int firstY = first.data[4];
        y = (lastY - firstY) -newTarget.data[4] -newTarget.data[6] +((GameObject)children.elementAt(firstVisible)).data[4];
      } else if (newTarget.data[4] < target.data[4]) {
        if (target.isFixed()) {
          if (newTarget.data[4] < target.data[4]) y = -newTarget.data[4] + first.data[4] + first.data[6];
          else y =-target.data[4] + last.data[4];
        } else if (partial) {
          y = -newTarget.data[4];
        } else {
          y = -newTarget.data[4] + first.data[4];
        }
      } else {
        if (target.isFixed()) {
          if (newTarget.data[4] > target.data[4]) {
            y = -target.data[4] + first.data[4];
          }
          else {
            y = -target.data[4] + last.data[4] + last.data[6];
          }
        } else if (partial) {
          y = -newTarget.data[4] -newTarget.data[6] + data[6];
        } else {
          y =-newTarget.data[4] -newTarget.data[6] + last.data[4] + last.data[6];
        }
      }
      // Only vertical offsets are produced here; x stays 0.
      scrollBy(x, y);
    }
  }
  
  /**
   * Scroll container to the next item, in a scrollable list
   */
  public void scrollToNextItem() {
    // Shifts up by the distance between the last visible child's top and the next child's top, so
    // the next child takes the last one's place: tops 40 and 65 give scrollBy(0, -25).
    if (lastVisible > -1 && lastVisible+1 < children.size()) {
      GameObject last =(GameObject)children.elementAt(lastVisible);
      GameObject next = (GameObject)children.elementAt(lastVisible+1);
      scrollBy(0, last.data[4] - next.data[4]);
    }
  }
  
  /**
   * Scroll container to the previous item
   */
  public void scrollToPreviousItem() {
    // Mirror of scrollToNextItem: tops 20 and 45 for previous and first give scrollBy(0, 25),
    // moving the previous child to where first was.
    if (firstVisible > -1 && firstVisible > 0) {
      GameObject previous =(GameObject)children.elementAt(firstVisible-1);
      GameObject first = (GameObject)children.elementAt(firstVisible);
      scrollBy(0, first.data[4] - previous.data[4]);
    }
  }
  
  public void nextPage() {
  }
  
  /**
   * Moves every child by the delta, then rebuilds firstVisible and lastVisible from scratch. A
   * positive yDelta moves content down, so it lowers the scroll bar's position. The position is
   * kept within 0..range.
   */
  public final void scrollBy(int xDelta, int yDelta) {
    // Cleared first so that the loop below can record the first in-view child and close the run at
    // the first child out of view.
    firstVisible = -1;
    lastVisible = -1;
    if (scrollBar != null) {
      // Clamps the scroll to the end of the content. For example, with position 40, range 100 and
      // yDelta -80, position would reach 120. Instead yDelta becomes -60 and position stops at 100.
      if (scrollBar.position - yDelta > scrollBar.range) {//scrolled too far
        yDelta = scrollBar.position - scrollBar.range;
        scrollBar.position = scrollBar.range;
      } else {
        int old = scrollBar.position;
        scrollBar.position -= yDelta;
        // Clamps the scroll to the top. For example, with position 10 and yDelta 30, position would
        // reach -20. Instead it is set to 0, and yDelta becomes the old 10, so children move only
        // as far as the top allows.
        if (scrollBar.position < 0) {
          scrollBar.position = 0;
          yDelta = old;
        }
      }
    }
    GameObject child;
    int cnt = children.size();
    for (int i = 0; i < cnt; i++) {
      child = (GameObject)children.elementAt(i);
      child.setPosition(child.data[3] +xDelta, child.data[4] +yDelta);
      boolean fixed = true;
      // Vertical lists test the child against the container's own 0,0,width,height box with
      // GameUtil.rectsIntersect, other lists with GameUtil.rectContains; the result decides the
      // child's fixed flag.
      if (vertical) {
        fixed = GameUtil.rectsIntersect(0, 0, data[5], data[6], child.data[3], child.data[4], child.data[5], child.data[6]);
      } else {
        fixed = GameUtil.rectContains(0, 0, data[5], data[6], child.data[3], child.data[4], child.data[5], child.data[6]);
      }
      if (fixed) {
        // Children not fixed are painted, ticked and hit-tested.
        child.setFixed(false);
        if (firstVisible == -1)firstVisible  = i;
        // When the final child is still visible it ends the run, unless the bottom edge cuts it
        // and a child before it is visible: lastVisible then stays on that child, so that
        // scrollToNextItem and adjustScroll still bring the rest of the final child into view.
        if (i == cnt-1 && lastVisible == -1) {
          lastVisible = (i > firstVisible && child.data[4] + child.data[6] > data[6]) ? i - 1 : i;
        }
      } else {
        // The first out-of-view child after a visible run closes the run at the previous index;
        // later visible children do not reopen it.
        child.setFixed(true);
        if (lastVisible == -1 && firstVisible !=-1) {
          lastVisible = i - 1;
        }
      }
    }
    // Positions changed, so the cached absolute coordinates used by the hit tests are refreshed.
    updateChildBounds();
  }
  
  public final void resetScroll() {
    scrollTo(0);
  }
  
  /**
   * Scrolls so that the scroll bar's position becomes position; without a scroll bar nothing moves.
   */
  public final void scrollTo(int position) {
    if (scrollBar != null) {
      // Example: position 30 and target 10 give scrollBy(0, 20), which lowers the position to 10;
      // resetScroll uses this with 0 to return to the top.
      scrollBy(0, scrollBar.position - position);
    }
  }
  
  /**
   * Writes the gap slots without changing the mode; border mode reads these same slots as its
   * north and south gaps.
   */
  public final void setSpacing(int horizontalGap, int verticalGap) {
    layoutParams[1] = horizontalGap;
    layoutParams[2] = verticalGap;
  }
  
  public final void remove(GameObject child) {
    children.removeElement(child);
    // A container tears down its subtree through removeSelf, which also runs its own callback and
    // clears focus; a leaf child goes through the same steps inline.
    if (child instanceof LayoutContainer) {
      ((LayoutContainer)child).removeSelf();
    } else {
      // A positive data[22] is a script function handle, called with data[33] as its only
      // argument; the VM is locked around the call, as everywhere in this class.
      if (child.data[22] > 0) {
        synchronized (owner.vm) {
          owner.vm.callFunction(child.data[22], new int[]{child.data[33]});
        }
      }
      if (child instanceof FocusableItem && ((FocusableItem)child).target !=null) {
        ((FocusableItem)child).target.release();
      }
      Page p = child.getContainer();
      // Focus is cleared so that the page holds no reference to a detached child.
      if (p !=null && p.focusedNode == child) p.focusedNode = null;
    }
    markDirty();
    child.remove();
    owner.unregisterEntry(child);
  }
  
  /**
   * Unlike removeSelf, this container stays attached and registered; only its children go, and its
   * scroll bar is reset.
   */
  public final void removeAll() {
    Page p = getContainer();
    removeChildren(p);
    if (scrollBar != null) {
      scrollBar.reset();
    }
    markDirty();
  }
  
  /**
   * The scroll bar is centered for placement 1 and right-aligned for placement 2, and always spans the
   * full height.
   */
  public void setBounds(int x, int y, int w, int h) {
    // Children's absolute positions are refreshed before the bar is placed. Example: width 100 and
    // bar width 8 give x 46 for placement 1 and x 92 for placement 2; any other placement leaves
    // the bar as it is.
    super.setBounds(x, y, w, h);
    updateChildBounds();
    if (scrollBar !=null) {
      switch (scrollBar.placement) {
        case 1:
          int xOffset = ((data[5] - scrollBar.data[14])) /2;
          scrollBar.setBounds(xOffset, 0, scrollBar.data[14], data[6]);
          break;
        case 2:
          int diff = data[5] - scrollBar.data[14];
          scrollBar.setBounds(diff, 0, scrollBar.data[14], data[6]);
          break;
      }
    }
  }
  
  /**
   * Same placement rules as setBounds, but only the bar's position changes, not its size.
   */
  public final void setPosition(int x, int y) {
    super.setPosition(x, y);
    updateChildBounds();
    if (scrollBar !=null) {
      switch (scrollBar.placement) {
        case 1:
          int xOffset = ((data[5] - scrollBar.data[14])) /2;
          scrollBar.setPosition(xOffset, 0);
          break;
        case 2:
          int diff = data[5] - scrollBar.data[14];
          scrollBar.setPosition(diff, 0);
          break;
      }
    }
  }
  
  /**
   * Caches each child's absolute x and y in data[7] and data[8], which findAt and findDeepestAt
   * compare the point against; the recursion keeps nested children and their scroll bars current.
   */
  public final void updateChildBounds() {
    GameObject child;
    int cnt = children.size();
    for (int i = 0; i < cnt; i++) {
      child = (GameObject)children.elementAt(i);
      child.data[7] = child.getAbsoluteX();
      child.data[8] = child.getAbsoluteY();
      if (child instanceof LayoutContainer) {
        LayoutContainer container = (LayoutContainer) child;
        container.updateChildBounds();
        if (container.scrollBar != null) {
          container.scrollBar.data[7] = container.scrollBar.getAbsoluteX();
          container.scrollBar.data[8] = container.scrollBar.getAbsoluteY();
        }
      }
    }
  }
  
  /**
   * Collects matching items from the children, depth first, according to mode
   */
  public final void collectItems(int mode, Vector visual, Vector values, Vector types) {
    // The three vectors are parallel: entry i in visual, values and types describes one item. Mode
    // 4 gathers paint entries, mode 1 tick entries and mode 2 input entries, and any other mode
    // adds nothing. This container itself is never added, only its descendants.
    int cnt;
    if ((cnt = children.size()) > 0) {
      for (int i = 0; i < cnt; i++) {
        GameObject child = (GameObject)children.elementAt(i);
        switch (mode) {
          case 4:
            collectPaintItem(child, visual, values, types);
            break;
          case 1:
            collectTicks(child, visual, values);
            break;
          case 2:
            collectInputItems(child, visual, values);
            break;
        }
      }
    }
  }
  
  /**
   * Each item yields entries in a fixed order: data[34] (type 0), a Tickable marker (type 3),
   * data[20] (type 0), then either a collapsed marker (type 1) or all children, then the scroll
   * bar's data[20], and last data[35] (type 2). So a container's data[35] entry follows everything
   * inside it.
   */
  private static void collectPaintItem(GameObject item, Vector visual, Vector values, Vector types) {
    // An inactive or fixed item is skipped together with its whole subtree.
    if (item.active && !item.isFixed()) {
      if (item.data[34] > 0) {
        visual.addElement(item);
        values.addElement(new Integer(item.data[34]));
        types.addElement(new Integer(0));
      }
      if (item instanceof Tickable) {
        visual.addElement(item);
        values.addElement(new Integer(0));
        types.addElement(new Integer(3));
      }
      if (item.data[20] > 0) {
        visual.addElement(item);
        values.addElement(new Integer(item.data[20]));
        types.addElement(new Integer(0));
      }
      if (item instanceof LayoutContainer) {
        LayoutContainer container = (LayoutContainer)item;
        if (container.collapsed) {
          visual.addElement(item);
          values.addElement(new Integer(0));
          types.addElement(new Integer(1));
        } else {
          container.collectChildPaintItems(visual, values, types);
        }
        // The scroll bar is emitted only when content overflows and the bar has a positive
        // data[20], and it comes after the children.
        if (container.hasOverflow && container.scrollBar !=null && container.scrollBar.data[20] > 0) {
          visual.addElement(container.scrollBar);
          values.addElement(new Integer(container.scrollBar.data[20]));
          types.addElement(new Integer(0));
        }
      }
      if (item.data[35] > 0) {
        visual.addElement(item);
        values.addElement(new Integer(item.data[35]));
        types.addElement(new Integer(2));
        
      }
    }
  }
  
  /**
   * Collects items from each child
   */
  private void collectChildPaintItems(Vector visual, Vector values, Vector types) {
    GameObject child;
    int cnt = children.size();
    for (int i = 0; i < cnt; i++) {
      child = (GameObject)children.elementAt(i);
      collectPaintItem(child, visual, values, types);
    }
  }

  /**
   * Collects active, non-fixed items that have a sync channel, depth first
   */
  private static void collectTicks(GameObject item, Vector visual, Vector values) {
    // Countable items that can scroll are advanced during the collection itself, so collecting
    // ticks has side effects. Items with a positive data[18] are gathered, and an overflowing
    // container advances its scroll bar after its children.
    if (item.active && !item.isFixed()) {
      if (item instanceof Countable && ((Countable)item).canScroll()) {
        ((Countable) item).scroll();
      }
      if (item.data[18] > 0) {
        visual.addElement(item);
        values.addElement(new Integer(item.data[18]));
      }
      if (item instanceof LayoutContainer) {
        LayoutContainer container = (LayoutContainer)item;
        container.collectChildTicks(visual, values);
        if (container.hasOverflow && container.scrollBar !=null) {
          container.scrollBar.scroll();
        }
      }
    }
  }
  
  private void collectChildTicks(Vector visual, Vector values) {
    GameObject child;
    int cnt = children.size();
    for (int i = 0; i < cnt; i++) {
      child = (GameObject)children.elementAt(i);
      collectTicks(child, visual, values);
    }
  }
  
  /**
   * Unlike the other collectors, this has no active or fixed check: every descendant with a
   * positive data[21] is collected, out-of-view ones included.
   */
  private static void collectInputItems(GameObject item, Vector visual, Vector values) {
    if (item.data[21] > 0) {
      visual.addElement(item);
      values.addElement(new Integer(item.data[21]));
    }
    if (item instanceof LayoutContainer) {
      ((LayoutContainer)item).collectChildInputItems(visual, values);
    }
  }
  
  private void collectChildInputItems(Vector visual, Vector values) {
    GameObject child;
    int cnt = children.size();
    for (int i = 0; i < cnt; i++) {
      child = (GameObject)children.elementAt(i);
      collectInputItems(child, visual, values);
    }
  }
  
  /**
   * Recursively clean up views and their children
   * from parent container
   */
  public final void removeSelf() {
    // Tears down the subtree before running this container's own data[22] callback, so the
    // callback runs with the children already unregistered.
    Page p = getContainer();
    removeChildren(p);
    if (data[22] > 0) {
      synchronized (owner.vm) {
        owner.vm.callFunction(data[22], new int[]{data[33]});
      }
    }
    if (p!=null && p.focusedNode == this) p.focusedNode = null;
    remove();
    owner.unregisterEntry(this);
  }
  
  /**
   * For each child: a nested subtree goes first, then that container's scroll bar through
   * callback, focus, remove and unregister, then the child itself through the same steps. The
   * count is read once and the Vector is cleared only at the end, rather than removing during the
   * loop. p may be null, and focus is then left alone.
   */
  private void removeChildren(Page p) {
    GameObject child;
    int cnt = children.size();
    for (int i=0; i < cnt; i++) {
      child= (GameObject)children.elementAt(i);
      if (child instanceof LayoutContainer) {
        LayoutContainer c = (LayoutContainer)child;
        c.removeChildren(p);
        if (c.scrollBar != null) {
          if (c.scrollBar.data[22] > 0) {
            synchronized (owner.vm) {
              owner.vm.callFunction(c.scrollBar.data[22], new int[]{c.scrollBar.data[33]});
            }
          }
          if (p!=null && p.focusedNode == c.scrollBar) p.focusedNode = null;
          c.scrollBar.remove();
          owner.unregisterEntry(c.scrollBar);
        }
      }

      if (child.data[22] > 0) {
        synchronized (owner.vm) {
          owner.vm.callFunction(child.data[22], new int[]{child.data[33]});
        }
      }
      if (child instanceof FocusableItem && ((FocusableItem)child).target !=null) {
        ((FocusableItem)child).target.release();
      }
      if (p!=null && p.focusedNode == child) p.focusedNode = null;
      child.remove();
      owner.unregisterEntry(child);
    }
    children.removeAllElements();
  }
  
  public final void setCollapsed(boolean hide) {
    collapsed = hide;
  }
  
  /**
   * Ticks this container if it is Tickable, then every non-fixed descendant; a fixed child stops
   * the walk into its subtree.
   */
  public final void refresh() {
    if (this instanceof Tickable) {
      ((Tickable)this).tick();
    }
    refreshChildren();
  }
  
  final void refreshChildren() {
    GameObject child;
    int cnt = children.size();
    for (int i = 0; i < cnt; i++) {
      child = (GameObject)children.elementAt(i);
      if (!child.isFixed()) {
        if (child instanceof Tickable) {
          ((Tickable)child).tick();
        }
        if (child instanceof LayoutContainer) {
          LayoutContainer container = (LayoutContainer)child;
          container.refreshChildren();
        }
      }
    }
  }
  
  /**
   * Return the first element that takes input at these coordinates,
   * searching nested containers before their parents
   */
  public final GameObject findAt(int x, int y) {
    // Children are tried in order and the first hit wins. An active container is searched inside
    // first, then its scroll bar if it overflows, and only then is the child's own rectangle
    // tested. A child is a candidate only when data[27] or data[28] is 1 and it is not fixed; x
    // and y are absolute and are compared with data[7] and data[8].
    GameObject found, child;
    child = found = null;
    int cnt = children.size();
    for (int i = 0; i < cnt; i++) {
      child = (GameObject)children.elementAt(i);
      if (child instanceof LayoutContainer && child.active) {
        LayoutContainer container = (LayoutContainer)child;
        found = container.findAt(x, y);
        if (found == null && container.hasOverflow && container.scrollBar != null) {//check for scrollbar
          // The scroll bar must take input by the same data[27] or data[28] rule as any child.
          if (container.scrollBar.data[27] == 1 || container.scrollBar.data[28] == 1) {
            if (GameUtil.pointInRect(container.scrollBar.data[7], container.scrollBar.data[8], container.scrollBar.data[5], container.scrollBar.data[6], x, y)) {
              found = container.scrollBar;
              break;
            }
          }
        }
      } 
      if (found!=null) {
        break;
      } else if (child.data[27] == 1 || child.data[28] ==  1) {
        if (!child.isFixed() && GameUtil.pointInRect(child.data[7], child.data[8], child.data[5], child.data[6], x, y)) {
          found = child;
          break;
        }
      }
    }
    return found;
  }
  
  /**
   * Like findAt but ignores data[27] and data[28]: returns the deepest non-fixed leaf under the
   * point, or the scroll bar of an overflowing container. A container holding the point is
   * returned itself only when nothing inside it matches and it overflows; otherwise the search
   * goes on with the next child.
   */
  public final GameObject findDeepestAt(int x, int y) {
    GameObject found, child;
    child = found = null;
    int cnt = children.size();
    for (int i = 0; i < cnt; i++) {
      child = (GameObject)children.elementAt(i);
      if (child instanceof LayoutContainer && child.active) {
        LayoutContainer container = (LayoutContainer)child;
        found = container.findDeepestAt(x, y);
        if (found == null && container.hasOverflow && container.scrollBar != null) {//check for scrollbar
          if (GameUtil.pointInRect(container.scrollBar.data[7], container.scrollBar.data[8], container.scrollBar.data[5], container.scrollBar.data[6], x, y)) {
            return container.scrollBar;
          }
        }
      } 
      if (found!=null) {
        return found;
      } else if (!child.isFixed() && GameUtil.pointInRect(child.data[7], child.data[8], child.data[5], child.data[6], x, y)) {
        if (!(child instanceof LayoutContainer)) {//leaf item
          return child;
        } else {
          LayoutContainer nested = (LayoutContainer)child;
          // An inactive container is searched here for the first time; an active one was already
          // searched above.
          if ((found = nested.findDeepestAt(x, y))==null && nested.hasOverflow) {
            return child;
          }

        }
      }
    }
    return null;
  }
  
  /**
   * Sets all layout parameters at once. param1 to param5 mean what the setter for the mode gives
   * them (setHorizontalFlow, setVerticalFlow, setGridSize, setCellSizeRatio, setBorderLayout,
   * setTableLayout); param3 is the alignment in the row and column modes.
   */
  public final void setLayoutParams(int mode, int param1, int param2, int param3, int param4, int param5) {
    layoutParams[0] = mode;
    layoutParams[1] = param1;
    layoutParams[2] = param2;
    layoutParams[3] = param3;
    layoutParams[4] = param4;
    layoutParams[5] = param5;
  }
  
  /**
   * Gap between items
   * horizontal alignment const
   */
  public final void setHorizontalFlow(int gap, int alignment) {
    // Mode 1; only the gap and the alignment are written, and slots 2, 4 and 5 keep their values.
    layoutParams[0] = 1;
    layoutParams[1] = gap;
    layoutParams[3] = alignment;
  }
  
  /**
   * Gap between items
   * vertical alignment const
   */
  public final void setVerticalFlow(int gap, int alignment) {
    // Mode 2; the gap goes to slot 2, which column mode adds between children.
    layoutParams[0] = 2;
    layoutParams[2] = gap;
    layoutParams[3] = alignment;
  }
  
  public final void setGridSize(int rows, int columns) {
    // Mode 4: rows go to slot 4 and columns to slot 5, and the gaps keep whatever slots 1 and 2
    // already hold.
    layoutParams[0] = 4;
    layoutParams[4] = rows;
    layoutParams[5] = columns;
  }
  
  /**
   * Determine grid's cell size: the inner area is split into rows and columns of units, and
   * setGridCell places each child on them
   */
  public final void setCellSizeRatio(int rows, int columns) {
    // Mode 16; rows and columns are read by layoutGridCells as the unit counts of the inner area.
    layoutParams[0] = 16;
    layoutParams[4] = rows;
    layoutParams[5] = columns;
  }

  public final void setBorderLayout(int northGap, int southGap, int westGap, int eastGap) {
    // Mode 17. Slot 3 takes the west gap, so layoutChildren's alignment switch sees this gap, and
    // a gap of 0 selects its recursion-only branch.
    layoutParams[0] = 17;
    layoutParams[1] = northGap;
    layoutParams[2] = southGap;
    layoutParams[3] = westGap;
    layoutParams[4] = eastGap;
  }
  
  public final void setTableLayout(int horizontalGap, int verticalGap, int columnWidth, int rowHeight) {
    // Mode 8; the alignment is forced to 256, whose branch in layoutChildren only recurses into
    // nested containers for this mode.
    layoutParams[0] = 8;
    layoutParams[1] = horizontalGap;
    layoutParams[2] = verticalGap;
    layoutParams[4] = columnWidth;
    layoutParams[5] = rowHeight;
    layoutParams[3] = 256;
  }

  /**
   * Linear search on layoutId; when ids repeat, the first match wins.
   */
  private GameObject findById(int id) {
    GameObject child = null;
    int cnt = children.size();
    for (int i = 0; i < cnt; i++) {
      child = (GameObject)children.elementAt(i);
      if (child.layoutId == id) {
        return child; 
      } 
    }
    return null;
  }
  
  /**
   * Measuring must run first: it sets each child's size and position, which layoutChildren then
   * shifts or stretches for alignment.
   */
  public final void layout() {
    measureChildren();
    layoutChildren();
  }

  /**
   * Aligns the children according to the alignment in layoutParams[3]
   */
  private void layoutChildren() {
    int cnt = children.size();
    GameObject child;
    switch (layoutParams[3]) {
      case 0:
        for (int i = 0; i < cnt; i++) {
          child = (GameObject)children.elementAt(i);
          if (!child.skipLayout && child instanceof LayoutContainer) {
            ((LayoutContainer)child).layoutChildren();
          }
        }
        break;
      case 256:
        int w = 0;
        if (layoutParams[0] == 1 && cnt > 0) {
          // Row mode splits the inner width evenly: width 200, padding 10 and 10, three children
          // and gap 5 give (200-20-10)/3 = 56 per child.
          w = (data[5] -data[9] -data[11] -((cnt-1)*layoutParams[1]))/cnt;
        }
        for (int i = 0; i < cnt; i++) {
          child = (GameObject)children.elementAt(i);
          if (!child.skipLayout) {
            // Column mode stretches each child to the full inner width, keeping its x, y and
            // height.
            if (layoutParams[0] == 2) {
              child.setBounds(child.data[3], child.data[4], data[5] -data[9] -data[11], child.data[6]);
            } else if (layoutParams[0] == 1) {
              // Centers the child in its share: a child 40 wide in the second slot, with the
              // numbers above, gets x = 10 + 61 + 8 = 79.
              int x = data[9] +((w+layoutParams[1]) * i) +((w - child.data[5])/2);
              int ww = child.data[5];
              // When this container is visible, each child fills its whole share from the slot's
              // left edge instead.
              if (visible) {
                x = data[9] +((w+layoutParams[1]) * i);
                ww = w;
              }
              child.setBounds(x, child.data[4], ww, child.data[6]);
            }
            if (child instanceof LayoutContainer) {
              ((LayoutContainer)child).layoutChildren();
            }
          }
        }
        break;
      case 512:
        for (int i = 0; i < cnt; i++) {
          child = (GameObject)children.elementAt(i);
          if (!child.skipLayout) {
            // Adds half the spare inner width to the child's current x: an inner width of 180 and
            // a child 100 wide add 40.
            child.setPosition(child.data[3] +((data[5] -data[9] -data[11] -child.data[5])/2), child.data[4]);
            if (child instanceof LayoutContainer) {
              ((LayoutContainer)child).layoutChildren();
            }
          }
        }
        break;
      case 1024:
        for (int i = 0; i < cnt; i++) {
          child = (GameObject)children.elementAt(i);
          if (!child.skipLayout) {
            // Vertical counterpart: adds half the spare inner height to the child's current y.
            child.setPosition(child.data[3], child.data[4] +((data[6] -data[10] -data[12] -child.data[6])/2));
            if (child instanceof LayoutContainer) {
              ((LayoutContainer)child).layoutChildren();
            }
          }
        }
        break;
        
    }
    // The bar is placed again because measuring may have changed this container's width or height.
    if (scrollBar !=null) {
      switch (scrollBar.placement) {
        case 1:
          int xOffset = ((data[5] - scrollBar.data[14])) /2;
          scrollBar.setBounds(xOffset, 0, scrollBar.data[14], data[6]);
          break;
        case 2:
          int diff = data[5] - scrollBar.data[14];
          scrollBar.setBounds(diff, 0, scrollBar.data[14], data[6]);
          break;
      }
    }

  }

  /**
   * Measures and places the children according to the layout mode in layoutParams[0],
   * sizes this container where it is flexible and marks children that do not fit
   */
  private void measureChildren() {
    // layoutParams[0] selects the mode. 0 only recurses, 1 is a horizontal row, 2 a vertical
    // column with overflow, 17 a border layout, 8 a table, 4 a grid of rows and columns filling
    // the area and 16 grid cells placed by each child's setGridCell cell and span. Children
    // marked skipLayout are skipped in modes 0, 1 and 2.
    switch (layoutParams[0]) {
      case 0:
        int cnt = children.size();
        GameObject child;
        for (int i = 0; i < cnt; i++) {
          child = (GameObject)children.elementAt(i);
          if (!child.skipLayout) {
            if (child instanceof LayoutContainer) {
              ((LayoutContainer)child).measureChildren();
            }
          }
        }
        break;
      case 1:
        cnt = children.size();
        // Children go left to right from the top-left padding corner at their preferred sizes,
        // with slot 1 as the gap; maxHeight tracks the tallest.
        int x = data[9];
        int y = data[10];
        int w, h;
        w = h = 0;
        int maxHeight = 0;
        for (int i = 0; i < cnt; i++) {
          child= (GameObject)children.elementAt(i);
          if (!child.skipLayout) {
            if (child instanceof LayoutContainer) {
              ((LayoutContainer)child).measureChildren();
            }
            w = getPreferredWidth(child, 0);
            h = getPreferredHeight(child, w, 0);
            child.setBounds(x, y, w, h);
            x+=w+layoutParams[1];
            maxHeight = Math.max(maxHeight, h);
          }
        }
        if (visible) {
          // x ends one gap past the last child, so that gap is taken back: widths 30 and 40, gap 5
          // and left padding 10 give x 90 and lineW 85.
          int lineW = x-layoutParams[1];
          // Width covers the children plus the right padding; height adds top and bottom padding
          // to the tallest child.
          setExtent(lineW+data[11], maxHeight+data[10]+data[12]);
          setMinimum(lineW-data[9], maxHeight-data[10]);
        }
        break;
      case 2:
        cnt = children.size();
        x = data[9];
        y = data[10];
        w = h = 0;
        maxHeight = 0;
        int maxW = 0;
        // The visible range is rebuilt from scratch on each measure.
        firstVisible = -1;
        lastVisible = -1;
        boolean overflow = false;
        int firstHiddenY = 0;

        for (int i = 0; i < cnt; i++) {
          child = (GameObject)children.elementAt(i);
          // Every child starts not fixed; those past the height limit are fixed again below.
          child.setFixed(false);
          if (!child.skipLayout) {
            if (child instanceof LayoutContainer) {
              ((LayoutContainer)child).measureChildren();
            }
            w = getPreferredWidth(child, 0);
            h = getPreferredHeight(child, w, 0);
            child.setBounds(x, y, w, h);
            // Overflow is tested only until the first child fails to fit; after that every later
            // child is also fixed.
            if (firstHiddenY == 0) {
              if (!vertical) {
                // Non-vertical containers test the child's bottom plus the bottom padding against
                // data[15]; vertical ones test the child's top plus its own data[16].
                if ((y +h) + data[12] > data[15])overflow = true;
              } else {
                if (y +child.data[16] > data[15])overflow = true;
              }
            }
            
            if (overflow) ((GameObject)children.elementAt(i)).setFixed(true);
            if (overflow && firstHiddenY == 0) {
              if (firstVisible == -1) {
                firstVisible = 0;
              }
              if (lastVisible == -1) {
                lastVisible = i -1;
              }
              // Example with top padding 0, gap 5, limit 50 and three children 20 high: tops fall
              // at 0, 25 and 50. The third ends at 70, so firstHiddenY is 50 and lastVisible is 1.
              firstHiddenY = y; //Top of the first child that does not fit
            }
            y+=h+layoutParams[2];
            maxW = Math.max(maxW, w);
          }
        }
        // With no overflow, the whole list is in view.
        if (firstVisible == -1)firstVisible = 0;
        if (lastVisible == -1)lastVisible = cnt -1;
       
        // contentHeight holds the full content height, meaning the last bottom plus the bottom padding.
        contentHeight = (y - layoutParams[2]) + data[12];

        if (firstHiddenY > 0) {
          hasOverflow = true;
          // scrollRange is the height of the content that does not fit. In the example above, the
          // final y is 75, so scrollRange is 75 - 50 = 25. The scroll bar's range takes this value as
          // the maximum scroll.
          scrollRange = y-firstHiddenY;
          if (scrollBar != null) scrollBar.range = scrollRange;
          // y is cut back to the first hidden top, so the height below covers only the children in
          // view.
          y = firstHiddenY;
        }  else {
          hasOverflow = false;
        }
       
        if (visible) {
          // Height drops the trailing gap and is capped by data[15]; width is the widest child
          // plus padding, kept between data[14] and data[13]. In the example above, y 50 gives h
          // 45.
          h = y-layoutParams[2];
          w = maxW+data[9]+data[11];
          if (w < data[14]) w=data[14];
          else if (w > data[13]) w= data[13];
          if (h + data[12] > data[15]) h = data[15] -data[12];
          synchronized (layoutLock) {
            setExtent(w, h+data[12]);
          }
          setMinimum(maxW-data[9], h-data[10]);
        }
        break;
      case 17:
        layoutBorderChildren();
        break;
      case 16:
        layoutGridCells();
        break;
      case 8:
        // Counts how many fixed-size cells fit; the added gap allows for no gap after the last
        // one. Inner width 200, column width 40 and gap 5 give (200+5)/(40+5) = 4 columns.
        x = data[9];
        y = data[10];
        w = data[5] -data[9] -data[11];
        h = data[6] -data[10] -data[12];
        int columnCount = (w+layoutParams[1]) / (layoutParams[4]+layoutParams[1]);
        int rowCount = (h+layoutParams[2]) / (layoutParams[5]+layoutParams[2]);
        layoutGrid(x, y, w, h, layoutParams[4],layoutParams[5], rowCount, columnCount);
        break;
      case 4:
        // Zero rows or columns would divide by zero below, so grid mode does nothing until both
        // are set.
        if (layoutParams[4] > 0 && layoutParams[5] > 0) {
          x = data[9];
          y = data[10];
          // Example: inner width 200, 4 columns and gap 5 give cells (200+5)/4 - 5 = 46 wide, so
          // four cells with gaps span 204.
          w = data[5] -data[9] -data[11];
          h = data[6] -data[10] -data[12];
          // Passes cell sizes derived from the inner area: layoutParams[5] columns share the width
          // and layoutParams[4] rows the height. The counts are passed on as well.
          layoutGrid(x, y, w, h, (w+layoutParams[1])/layoutParams[5] -layoutParams[1], (h+layoutParams[2])/layoutParams[4] -layoutParams[2], layoutParams[4],layoutParams[5]);
        }
        break;
    }
  }

  /**
   * Returns the preferred width of an item, capped at avail when avail is positive
   */
  private int getPreferredWidth(GameObject child, int avail) {
    // A script function in data[24] decides the width, given data[33] and data[13]; otherwise the
    // width is data[14] plus left and right padding. avail of 0 or less means no cap, which is how
    // the row and column modes call it.
    int w = 0;
    if (child.data[24] != 0) {
      synchronized (owner.vm) {
        w = owner.vm.callFunction(child.data[24], new int[]{child.data[33], child.data[13]});
      }
    } else {
      w = child.data[14] + child.data[9] + child.data[11];
    }
    if (w > avail && avail > 0) w = avail;
    return w;
  }

  private int getPreferredHeight(GameObject child, int w, int avail) {
    // Same pattern with data[25], passed data[33], the width already chosen and data[15]; the
    // fallback is data[16] plus top and bottom padding.
    int h = 0;
    if (child.data[25] != 0) {
      synchronized (owner.vm) {
        h = owner.vm.callFunction(child.data[25], new int[]{child.data[33], w, child.data[15]});
      }
    } else {
      h = child.data[16] + child.data[10] + child.data[12];
    }
    if (h > avail && avail > 0) h = avail;
    return h;
  }

  /**
   * Layout a grid with the same size for each visible grid cell.
   * Children beyond rows * cols are marked fixed and counted as overflow
   */
  private void layoutGrid(int x, int y, int w, int h, int cellWidth, int cellHeight, int rows, int cols) {
    // The block of cells, each with a trailing gap, is centered in the area, and each cell is then
    // offset by half a gap. Width 200, cell 40, gap 5 and 4 columns give a block of 180, startX
    // x+10 and the first cell at x+12.
    int startX = x + (w - ((cellWidth + layoutParams[1]) * cols)) / 2;
    int startY = y + (h - ((cellHeight + layoutParams[2]) * rows)) / 2;
    int realRows = 0;
    int cellX, cellY, item = 0;
    GameObject cell;
    int cnt = children.size();
    // realRows counts the rows needed for all children, which may exceed rows: 10 children in 4
    // columns need 3.
    realRows = cnt / cols;
    if (cnt % cols > 0) realRows++;
    for (int i = 0; i < realRows; i++) {
      for (int j = 0; j < cols; j++) {
        item = (i *cols) + j;
        // The last row may be only partly filled.
        if (item > cnt -1) break;
        cellX = startX + j * (cellWidth + layoutParams[1]) + layoutParams[1] / 2;
        cellY = startY + i * (cellHeight + layoutParams[2]) + layoutParams[2] / 2;
        cell = (GameObject)children.elementAt(item);
        // A visible child fills its cell; any other keeps its size and is centered in the cell.
        if (cell.visible) cell.setBounds(cellX, cellY, cellWidth, cellHeight);
        else cell.setBounds(cellX + ((cellWidth - cell.data[5]) / 2), cellY + ((cellHeight - cell.data[6]) / 2), cell.data[5], cell.data[6]);
      }
    }
    int visibleCount = rows *cols;
    cnt = children.size();
    if (visibleCount < cnt) {
      hasOverflow = true;
      // The range is the height of the rows past those shown: 3 needed rows, 2 shown, cell 40 and
      // gap 5 give 45.
      scrollRange = ((realRows - rows)) * (cellHeight + layoutParams[2]);
      if (scrollBar != null) scrollBar.range = scrollRange;
      firstVisible = 0;
      lastVisible = visibleCount -1;
      // Children past rows * cols are fixed, and the first rows * cols, in view again, are not.
      for (int i = 0; i < cnt; i++) ((GameObject)children.elementAt(i)).setFixed(i >= visibleCount);
    } else {
      hasOverflow = false;
      if (scrollBar != null) scrollBar.range = 0;
      firstVisible = 0;
      lastVisible = cnt -1;
      for (int i = 0; i < cnt; i++) ((GameObject)children.elementAt(i)).setFixed(false);
    }
  }

  /**
   * Layout grid cells according to each child's cell position and span
   * within the inner area of this container
   */
  public final void layoutGridCells() {
    GameObject cell;
    int x = data[9];
    int y = data[10];
    int w = data[5] - data[9] - data[11];
    int h = data[6] - data[10] - data[12];
    // gridCell holds column, row, column span and row span, then top, bottom, left and right
    // insets. unitWidth is the inner width divided by slot 5, truncated, and slot 4 divides the
    // height.
    int unitWidth = w / layoutParams[5];
    int unitHeight = h / layoutParams[4];
    int rowWidth = unitWidth * layoutParams[5];
    // Cells whose span reaches the right edge get this extra width: width 203 in 4 columns gives
    // units of 50 and an extra 4.
    int diff = (w % unitWidth) + 1;
    int itemX, itemY, itemW, itemH;
    int cnt = children.size();
    for (int i = 0; i < cnt; i++) {
      cell = (GameObject)children.elementAt(i);
      // Children without a gridCell keep their current bounds.
      if (cell.gridCell !=null) {
        itemW = (cell.gridCell[2] * unitWidth) - cell.gridCell[6] - cell.gridCell[7];
        itemH = (cell.gridCell[3] * unitHeight) - cell.gridCell[4] - cell.gridCell[5];
        itemX = x + (cell.gridCell[0] * unitWidth) + cell.gridCell[6];
        itemY = y + (cell.gridCell[1] * unitHeight) + cell.gridCell[4];
        if ((cell.gridCell[0] + cell.gridCell[2]) * unitWidth == rowWidth) itemW += diff;
        if (cell.visible) {
          cell.setBounds(itemX, itemY, itemW, itemH);
        } else {
          cell.setBounds(itemX + ((itemW - cell.data[5]) / 2), itemY + ((itemH - cell.data[6]) / 2), cell.data[5], cell.data[6]);
        }
      }
    }
  }
  
  /**
   * Performs layout on 5 children embedded into a container as well as itself
   */
  public final void layoutBorderChildren() {
    // Ids 0 to 4 are found through layoutId as north, south, west, east and center, so children
    // need addWithId. Edges are taken from the inner area in the order north, south, west, east,
    // and the center gets what remains.
    int x, y, w, h;
    x = data[9];
    y = data[10];
    w = data[5] -data[9] -data[11];
    h = data[6] -data[10] -data[12];
    GameObject north = findById(0);
    GameObject south = findById(1);
    GameObject east = findById(3);
    GameObject west = findById(2);
    GameObject center = findById(4);
    int edgeW, edgeH;
    edgeH = h;
    if (north !=null) {
      // North and south get the full inner width before measuring, so nested containers lay out
      // against it; their heights are capped at the remaining height.
      north.data[5] = w;
      if (north instanceof LayoutContainer) {
        ((LayoutContainer)north).measureChildren();
      }
      north.setBounds(x, y, w, getPreferredHeight(north, w, h));
      y += north.data[6] +layoutParams[1];
      h-=north.data[6] +layoutParams[1];
      edgeH = h;
    }
    if (south !=null) {
      south.data[5] = w;
      if (south instanceof LayoutContainer) {
        ((LayoutContainer)south).measureChildren();
      }
      edgeH = getPreferredHeight(south, w, h);
      // South is pinned to the bottom padding edge; only h shrinks, and y stays just below north.
      south.setBounds(x, data[6] -edgeH -data[12], w, edgeH);
      h-=south.data[6] +layoutParams[2];
      edgeH = h;
    }
    if (west !=null) {
      if (west instanceof LayoutContainer) {
        ((LayoutContainer)west).measureChildren();
      }
      edgeW = getPreferredWidth(west, w);
      // edgeH is 0 only when no height remains; the side's own preferred height is used then.
      if (edgeH == 0) edgeH = getPreferredHeight(west, edgeW, h);
      west.setBounds(x, y, edgeW, edgeH);
      x += west.data[5]+layoutParams[3];
      w-=west.data[5]+layoutParams[3];
      edgeH = h;
    }
    if (east !=null) {
      if (east instanceof LayoutContainer) {
        ((LayoutContainer)east).measureChildren();
      }
      edgeW = getPreferredWidth(east, w);
      if (edgeH == 0) edgeH = getPreferredHeight(east, edgeW, h);
      // East is pinned to the right padding edge, while x stays at west's right edge.
      east.setBounds(data[5]-edgeW-data[11], y, edgeW, edgeH);
      w-=east.data[5]+layoutParams[4];
    }
    if (center !=null) {
      // Measuring a nested row or column may call setExtent on it, so the center's bounds are set
      // again afterwards.
      center.setBounds(x, y, w, h);
      if (center instanceof LayoutContainer) {
        ((LayoutContainer)center).measureChildren();
      }
      center.setBounds(x, y, w, h);
    }
    // The width becomes the wider of north, south and the middle row; west 30, center 50, east 20
    // and side gaps 5 and 5 give a middle row of 110.
    if (w == 0) {//set minW
      int minWidth = 0;
      int middleWidth = 0;
      if (north != null) minWidth = north.data[5];
      if (south != null && minWidth < south.data[5]) minWidth = south.data[5];
      middleWidth = layoutParams[3] + layoutParams[4];
      if (west != null) middleWidth+=west.data[5];
      if (east != null) middleWidth+=east.data[5];
      if (center != null) middleWidth+=center.data[5];
      if (minWidth < middleWidth)minWidth = middleWidth;
      data[14] = minWidth;
    }
    // The height is the tallest middle child plus the north and south gaps and heights: middle 40,
    // gaps 5 and 5, north 20 and south 10 give 80.
    if (h == 0) {//set minH
      int middleHeight = 0;
      int minHeight;
      if (west != null) middleHeight = west.data[6];
      if (east != null && middleHeight < east.data[6]) middleHeight = east.data[6];
      if (center != null && middleHeight < center.data[6]) middleHeight = center.data[6];
      minHeight = middleHeight +(layoutParams[1] +layoutParams[2]);
      if (north != null) minHeight+=north.data[6];
      if (south != null) minHeight+=south.data[6];
      data[16] = minHeight;
    }
  }
}
