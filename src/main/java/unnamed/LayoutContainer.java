package unnamed;

import java.util.Vector;

public class LayoutContainer extends GameObject {
  
  public Vector children = new Vector();
  public boolean collapsed;
  public boolean vertical;
  public boolean hasOverflow;
  private int[] layoutParams = new int[6];
  public int firstVisible = -1;
  public int lastVisible = -1;
  ScoreItem scrollBar;
  private static Object layoutLock = new Object();
  
  public LayoutContainer(ScriptSession session, int id, int[] data, String values) {
    super(session, data, values);
    visible = true;
  }
  
  public GameObject duplicate(ScriptSession session) {
    LayoutContainer c = new LayoutContainer(session, 0, copyData(), null);
    copyTo(c);
    return c;
  }
  
  public final Object[] getValues() {
    Object[] arr = new Object[children.size()];
    for (int i = 0; i < arr.length; i++) {
      arr[i] = ((GameObject)children.elementAt(i)).data;
    }
    return arr;
  }
  
  public final Object[] toArray() {
    Object[] arr = new Object[children.size()];
    children.copyInto(arr);
    return arr;
  }
  
  public final Object getValueAt(int idx) {
    return ((GameObject)children.elementAt(idx)).data;
  }
  
  public final Object getElementAt(int idx) {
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
  
  public final void addCopies(GameObject one, int count) {
    GameObject copy;
    for (int i = 0; i < count; i++) {
      copy = one.duplicate(owner);
      add(copy);
      // The copy's index is written after add, so data[30] holds 0..count-1 in insertion order.
      copy.data[30] = i;
    }
  }
  
  public final void moveToEnd(int idx) {
    GameObject child = (GameObject)children.elementAt(idx);
    children.removeElementAt(idx);
    add(child);
  }
  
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
  
  public final void addWithId(GameObject child, int id) {
    add(child);
    child.layoutId = id;
  }
  
  public final void add(GameObject child) {
    children.addElement(child);
    attachChild(child);
  }
  
  public final void insert(GameObject child, int index) {
    children.insertElementAt(child, index);
    attachChild(child);
    
  }
  
  public final int indexOf(GameObject target) {
    int cnt = children.size();
    for (int i = 0; i < cnt; i++) {
      if ((target == children.elementAt(i))) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * A child's depth in data[17] is always one more than its parent's.
   */
  private void attachChild(GameObject child) {
    child.parent = this;
    child.data[17] = data[17] + 1;
    markDirty();
  }
  
  public void moveBy(int xOffset, int yOffset) {
    super.moveBy(xOffset, yOffset);
    updateChildBounds();
  }
  
  /**
   * Scrolls so that newTarget comes into view when focus moves from target to newTarget. It acts
   * only if newTarget is fixed (off screen) or, in a vertical list, cut by the viewport edge. It
   * relies on firstVisible and lastVisible being valid indices.
   */
  public final void adjustScroll(GameObject target, GameObject newTarget) {
    if ((target == newTarget))return;
    boolean partial = false;
    if (vertical) {
      // The child is partial when it straddles the top edge (starts above 0 and ends below it) or
      // the bottom edge (starts inside the height data[6] and ends past it).
      partial = ((newTarget.data[4] < 0) && (newTarget.data[4] + newTarget.data[6] > 0)) || ((newTarget.data[4] < data[6]) && ((newTarget.data[4] + newTarget.data[6]) > data[6]));
    }
    
    if (newTarget.isFixed() || partial) {
      int x = 0;
      int y = 0;
      
      GameObject first, last;
      first = (GameObject)children.elementAt(firstVisible);
      last = (GameObject)children.elementAt(lastVisible);
      
      // Moving to the first child scrolls by the current position, which lets scrollBy return the
      // offset to 0.
      if (children.elementAt(0) == newTarget) { //top
        if (scrollBar!= null)y = scrollBar.position;
      } else if (newTarget == children.elementAt(children.size() -1)) { //bottom
        // Moving to the last child aligns its bottom with where the bottom of the visible run
        // currently is.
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
      scrollBy(x, y);
    }
  }
  
  /**
   * Scroll container to the next item, in a scrollable list
   */
  public void scrollToNextItem() {
    // Does nothing unless a layout pass has set lastVisible and a later child exists. Scrolling by
    // the gap between the tops of the last visible child and the next one brings the next child up
    // by exactly one item.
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
    // Scrolls back by the gap between the top of the first visible child and the child before it.
    // Nothing happens when the first child is already visible or no layout pass has set
    // firstVisible.
    if (firstVisible > -1 && firstVisible > 0) {
      GameObject previous =(GameObject)children.elementAt(firstVisible-1);
      GameObject first = (GameObject)children.elementAt(firstVisible);
      scrollBy(0, first.data[4] - previous.data[4]);
    }
  }
  
  public void onLayout() {
  }
  
  /**
   * Moves every child by the delta, then rebuilds firstVisible and lastVisible from scratch. A
   * positive yDelta moves content down, so it lowers the scroll bar's position. The position is
   * kept within 0..range.
   */
  public final void scrollBy(int xDelta, int yDelta) {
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
      // A vertical list treats a child that only partly overlaps the viewport as visible. A
      // horizontal one requires the child to lie fully inside. Children outside are marked fixed,
      // which excludes them from hit tests, refresh and collection.
      if (vertical) {
        fixed = GameUtil.rectsIntersect(0, 0, data[5], data[6], child.data[3], child.data[4], child.data[5], child.data[6]);
      } else {
        fixed = GameUtil.rectContains(0, 0, data[5], data[6], child.data[3], child.data[4], child.data[5], child.data[6]);
      }
      if (fixed) {
        child.setFixed(false);
        if (firstVisible == -1)firstVisible  = i;
        // When the final child is still visible it ends the run, unless the bottom edge cuts it
        // and a child before it is visible: lastVisible then stays on that child, so that
        // scrollToNextItem and adjustScroll still bring the rest of the final child into view.
        if (i == cnt-1 && lastVisible == -1) {
          lastVisible = (i > firstVisible && child.data[4] + child.data[6] > data[6]) ? i - 1 : i;
        }
      } else {
        child.setFixed(true);
        if (lastVisible == -1 && firstVisible !=-1) {
          lastVisible = i - 1;
        }
      }
    }
    // Absolute positions are cached on the children, so they must be recomputed after every move.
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
      scrollBy(0, scrollBar.position - position);
    }
  }
  
  public final void setSpacing(int horizontalGap, int verticalGap) {
    layoutParams[1] = horizontalGap;
    layoutParams[2] = verticalGap;
  }
  
  /**
   * The removal callback in data[22] runs with data[33] while holding the VM lock. Focus on the
   * child is cleared, and it is unregistered last. A nested container clears its own subtree
   * first.
   */
  public final void remove(GameObject child) {
    children.removeElement(child);
    if (child instanceof LayoutContainer) {
      ((LayoutContainer)child).removeSelf();
    } else {
      if (child.data[22] > 0) {
        synchronized (owner.vm) {
          owner.vm.callFunction(child.data[22], new int[]{child.data[33]});
        }
      }
      if (child instanceof FocusableItem && ((FocusableItem)child).target !=null) {
        ((FocusableItem)child).target.followWaypoints();
      }
      Page p = child.getContainer();
      if (p !=null && p.parentNode == child) p.parentNode = null;
    }
    markDirty();
    child.remove();
    owner.unregisterEntry(child);
  }
  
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
  
  public final void updateChildBounds() {
    GameObject child;
    int cnt = children.size();
    for (int i = 0; i < cnt; i++) {
      child = (GameObject)children.elementAt(i);
      child.data[7] = child.getAbsoluteX();
      child.data[8] = child.getAbsoluteY();
      if (child instanceof LayoutContainer) {
        LayoutContainer child1 = (LayoutContainer) child;
        child1.updateChildBounds();
        if (child1.scrollBar != null) {
          child1.scrollBar.data[7] = child1.scrollBar.getAbsoluteX();
          child1.scrollBar.data[8] = child1.scrollBar.getAbsoluteY();
        }
      }
    }
  }
  
  /**
   * Collects matching items from the children, depth first, according to mode
   */
  public final void collectItems(int mode, Vector visual, Vector values, Vector types) {
    int cnt;
    if ((cnt = children.size()) > 0) {
      for (int i = 0; i < cnt; i++) {
        GameObject child = (GameObject)children.elementAt(i);
        switch (mode) {
          case 4:
            collectItem(child, visual, values, types);
            break;
          case 1:
            collectTicks(child, visual, values);
            break;
          case 2:
            collectBadges(child, visual, values);
            break;
        }
      }
    }
  }
  
  /**
   * Appends matching entries to three parallel vectors, which always grow together. Type 0 holds a
   * value from data[34], data[20] or the scroll bar's data[20], type 1 a collapsed container, type
   * 2 data[35] and type 3 a Tickable. One item can add several entries, in this fixed order.
   */
  private static void collectItem(GameObject item, Vector visual, Vector values, Vector types) {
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
        LayoutContainer one = (LayoutContainer)item;
        // A collapsed container is reported as a single entry, and its children are not visited.
        if (one.collapsed) {
          visual.addElement(item);
          values.addElement(new Integer(0));
          types.addElement(new Integer(1));
        } else {
          one.collectChildItems(visual, values, types);
        }
        if (one.hasOverflow && one.scrollBar !=null && one.scrollBar.data[20] > 0) {
          visual.addElement(one.scrollBar);
          values.addElement(new Integer(one.scrollBar.data[20]));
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
  private void collectChildItems(Vector visual, Vector values, Vector types) {
    GameObject one;
    int cnt = children.size();
    for (int i = 0; i < cnt; i++) {
      one = (GameObject)children.elementAt(i);
      collectItem(one, visual, values, types);
    }
  }

  /**
   * Collects active, non-fixed items that have a sync channel, depth first
   */
  private static void collectTicks(GameObject one, Vector visual, Vector values) {
    // Only active, unfixed items count, and a container's subtree is skipped entirely when it
    // fails the test.
    if (one.active && !one.isFixed()) {
      if (one instanceof Countable && ((Countable)one).canScroll()) {
        ((Countable) one).scroll();
      }
      if (one.data[18] > 0) {
        visual.addElement(one);
        values.addElement(new Integer(one.data[18]));
      }
      if (one instanceof LayoutContainer) {
        LayoutContainer one1 = (LayoutContainer)one;
        one1.collectChildTicks(visual, values);
        if (one1.hasOverflow && one1.scrollBar !=null) {
          one1.scrollBar.scroll();
        }
      }
    }
  }
  
  private void collectChildTicks(Vector visual, Vector values) {
    GameObject one;
    int cnt = children.size();
    for (int i = 0; i < cnt; i++) {
      one = (GameObject)children.elementAt(i);
      collectTicks(one, visual, values);
    }
  }
  
  /**
   * Unlike the other collectors, this one visits every item whether active or fixed.
   */
  private static void collectBadges(GameObject one, Vector visual, Vector values) {
    if (one.data[21] > 0) {
      visual.addElement(one);
      values.addElement(new Integer(one.data[21]));
    }
    if (one instanceof LayoutContainer) {
      ((LayoutContainer)one).collectChildBadges(visual, values);
    }
  }
  
  private void collectChildBadges(Vector visual, Vector values) {
    GameObject one;
    int cnt = children.size();
    for (int i = 0; i < cnt; i++) {
      one = (GameObject)children.elementAt(i);
      collectBadges(one, visual, values);
    }
  }
  
  /**
   * Recursively clean up views and their children
   * from parent container
   */
  public final void removeSelf() {
    Page p = getContainer();
    removeChildren(p);
    // The callback for this container runs only after all its descendants have been removed.
    if (data[22] > 0) {
      synchronized (owner.vm) {
        owner.vm.callFunction(data[22], new int[]{data[33]});
      }
    }
    if (p!=null && p.parentNode == this) p.parentNode = null;
    remove();
    owner.unregisterEntry(this);
  }
  
  private void removeChildren(Page p) {
    GameObject one;
    int cnt = children.size();
    // Children are torn down depth first, with a nested container's scroll bar before the
    // container itself. The vector is emptied only after the loop, so the indices stay stable
    // while callbacks run.
    for (int i=0; i < cnt; i++) {
      one= (GameObject)children.elementAt(i);
      if (one instanceof LayoutContainer) {
        LayoutContainer c = (LayoutContainer)one;
        c.removeChildren(p);
        if (c.scrollBar != null) {
          if (c.scrollBar.data[22] > 0) {
            synchronized (owner.vm) {
              owner.vm.callFunction(c.scrollBar.data[22], new int[]{c.scrollBar.data[33]});
            }
          }
          if (p!=null && p.parentNode == c.scrollBar) p.parentNode = null;
          c.scrollBar.remove();
          owner.unregisterEntry(c.scrollBar);
        }
      }

      if (one.data[22] > 0) {
        synchronized (owner.vm) {
          owner.vm.callFunction(one.data[22], new int[]{one.data[33]});
        }
      }
      if (one instanceof FocusableItem && ((FocusableItem)one).target !=null) {
        ((FocusableItem)one).target.followWaypoints();
      }
      if (p!=null && p.parentNode == one) p.parentNode = null;
      one.remove();
      owner.unregisterEntry(one);
    }
    children.removeAllElements();
  }
  
  public final void setCollapsed(boolean hide) {
    collapsed = hide;
  }
  
  public final void refresh() {
    if (this instanceof Tickable) {
      Tickable me = (Tickable)this;
      me.tick();
    }
    refreshChildren();
  }
  
  final void refreshChildren() {
    GameObject child;
    int cnt = children.size();
    for (int i = 0; i < cnt; i++) {
      child = (GameObject)children.elementAt(i);
      // Fixed children and their whole subtrees are not ticked.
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
    GameObject out, tmp;
    tmp = out = null;
    int cnt = children.size();
    for (int i = 0; i < cnt; i++) {
      tmp = (GameObject)children.elementAt(i);
      if (tmp instanceof LayoutContainer && tmp.active) {
        LayoutContainer container = (LayoutContainer)tmp;
        out = container.findAt(x, y);
        if (out == null && container.hasOverflow && container.scrollBar != null) {//check for scrollbar
          if (container.scrollBar.data[27] == 1 || container.scrollBar.data[28] == 1) {
            if (GameUtil.pointInRect(container.scrollBar.data[7], container.scrollBar.data[8], container.scrollBar.data[5], container.scrollBar.data[6], x, y)) {
              out = container.scrollBar;
              break;
            }
          }
        }
      } 
      if (out!=null) {
        break;
      } else if (tmp.data[27] == 1 || tmp.data[28] ==  1) {
        if (!tmp.isFixed() && GameUtil.pointInRect(tmp.data[7], tmp.data[8], tmp.data[5], tmp.data[6], x, y)) {
          out = tmp;
          break;
        }
      }
    }
    return out;
  }
  
  /**
   * Returns the innermost unfixed item under the point, with no input flags required. An
   * overflowing container is returned itself when none of its children is hit.
   */
  public final GameObject findDeepestAt(int x, int y) {
    GameObject out, tmp;
    tmp = out = null;
    int cnt = children.size();
    for (int i = 0; i < cnt; i++) {
      tmp = (GameObject)children.elementAt(i);
      if (tmp instanceof LayoutContainer && tmp.active) {
        LayoutContainer container = (LayoutContainer)tmp;
        out = container.findDeepestAt(x, y);
        if (out == null && container.hasOverflow && container.scrollBar != null) {//check for scrollbar
          if (GameUtil.pointInRect(container.scrollBar.data[7], container.scrollBar.data[8], container.scrollBar.data[5], container.scrollBar.data[6], x, y)) {
            return container.scrollBar;
          }
        }
      } 
      if (out!=null) {
        return out;
      } else if (!tmp.isFixed() && GameUtil.pointInRect(tmp.data[7], tmp.data[8], tmp.data[5], tmp.data[6], x, y)) {
        if (!(tmp instanceof LayoutContainer)) {//leaf item
          return tmp;
        } else {
          LayoutContainer one = (LayoutContainer)tmp;
          if ((out = one.findDeepestAt(x, y))==null && one.hasOverflow) {
            return tmp;
          }

        }
      }
    }
    return null;
  }
  
  public final void setLayoutParams(int mode, int margin1, int margin2, int margin3, int margin4, int pad) {
    layoutParams[0] = mode;
    layoutParams[1] = margin1;
    layoutParams[2] = margin2;
    layoutParams[3] = margin3;
    layoutParams[4] = margin4;
    layoutParams[5] = pad;
  }
  
  /**
   * Item padding
   * horizontal alignment const
   */
  public final void setHorizontalFlow(int pad, int mode) {
    // Sets the gap in layoutParams[1] and the alignment in layoutParams[3] for the horizontal row
    // mode.
    layoutParams[0] = 1;
    layoutParams[1] = pad;
    layoutParams[3] = mode;
  }
  
  /**
   * Item padding
   * vertical alignment const
   */
  public final void setVerticalFlow(int pad, int mode) {
    layoutParams[0] = 2;
    layoutParams[2] = pad;
    layoutParams[3] = mode;
  }
  
  public final void setFixedCellSize(int w, int h) {
    layoutParams[0] = 4;
    layoutParams[4] = w;
    layoutParams[5] = h;
  }
  
  /**
   * Determine grid's cell size
   */
  public final void setCellSizeRatio(int x, int y) {
    layoutParams[0] = 16;
    layoutParams[4] = x;
    layoutParams[5] = y;
  }

  public final void setBorderLayout(int verticalGap, int horizontalGap, int v, int h) {
    layoutParams[0] = 17;
    layoutParams[1] = verticalGap;
    layoutParams[2] = horizontalGap;
    layoutParams[3] = v;
    layoutParams[4] = h;
  }
  
  public final void setTableLayout(int rows, int cols, int columnWidth, int rowHeight) {
    layoutParams[0] = 8;
    layoutParams[1] = rows;
    layoutParams[2] = cols;
    layoutParams[4] = columnWidth;
    layoutParams[5] = rowHeight;
    // A table always uses the 256 alignment.
    layoutParams[3] = 256;
  }

  private GameObject findById(int id) {
    GameObject out = null;
    int cnt = children.size();
    for (int i = 0; i < cnt; i++) {
      out = (GameObject)children.elementAt(i);
      if (out.layoutId == id) {
        return out; 
      } 
    }
    return null;
  }
  
  /**
   * Measuring must come before alignment, because alignment uses the sizes measuring sets.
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
    GameObject one;
    switch (layoutParams[3]) {
      case 0:
        for (int i = 0; i < cnt; i++) {
          one = (GameObject)children.elementAt(i);
          if (!one.skipLayout && one instanceof LayoutContainer) {
            ((LayoutContainer)one).layoutChildren();
          }
        }
        break;
      case 256:
        int w = 0;
        if (layoutParams[0] == 1 && cnt > 0) {
          // Splits the inner width evenly after the gaps. For example, width 100, padding 5 and 5,
          // gap 5 and 3 children give (100-10-10)/3 = 26 each.
          w = (data[5] -data[9] -data[11] -((cnt-1)*layoutParams[1]))/cnt;
        }
        for (int i = 0; i < cnt; i++) {
          one = (GameObject)children.elementAt(i);
          if (!one.skipLayout) {
            if (layoutParams[0] == 2) {
              one.setBounds(one.data[3], one.data[4], data[5] -data[9] -data[11], one.data[6]);
            } else if (layoutParams[0] == 1) {
              // Without the visible flag, a child keeps its width and is centered in its share.
              // With it, the child fills the whole share.
              int x = data[9] +((w+layoutParams[1]) * i) +((w - one.data[5])/2);
              int ww = one.data[5];
              if (visible) {
                x = data[9] +((w+layoutParams[1]) * i);
                ww = w;
              }
              one.setBounds(x, one.data[4], ww, one.data[6]);
            }
            if (one instanceof LayoutContainer) {
              ((LayoutContainer)one).layoutChildren();
            }
          }
        }
        break;
      case 512:
        for (int i = 0; i < cnt; i++) {
          one = (GameObject)children.elementAt(i);
          if (!one.skipLayout) {
            // Centers each child horizontally in the inner width, starting from its current x.
            one.setPosition(one.data[3] +((data[5] -data[9] -data[11] -one.data[5])/2), one.data[4]);
            if (one instanceof LayoutContainer) {
              ((LayoutContainer)one).layoutChildren();
            }
          }
        }
        break;
      case 1024:
        for (int i = 0; i < cnt; i++) {
          one = (GameObject)children.elementAt(i);
          if (!one.skipLayout) {
            // Centers each child vertically in the inner height, starting from its current y.
            one.setPosition(one.data[3], one.data[4] +((data[6] -data[10] -data[12] -one.data[6])/2));
            if (one instanceof LayoutContainer) {
              ((LayoutContainer)one).layoutChildren();
            }
          }
        }
        break;
        
    }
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
    // column with overflow, 17 a border layout, 8 a table, 4 fixed-size cells and 16 grid cells
    // placed by each child's setGridCell cell and span. Children marked
    // dirty are skipped in modes 0, 1 and 2.
    switch (layoutParams[0]) {
      case 0:
        int cnt = children.size();
        GameObject one;
        for (int i = 0; i < cnt; i++) {
          one = (GameObject)children.elementAt(i);
          if (!one.skipLayout) {
            if (one instanceof LayoutContainer) {
              ((LayoutContainer)one).measureChildren();
            }
          }
        }
        break;
      case 1:
        LayoutContainer lay = this;
        cnt = lay .children.size();
        int x = lay .data[9];
        int y = lay .data[10];
        int w, h;
        w = h = 0;
        int maxHeight = 0;
        for (int i = 0; i < cnt; i++) {
          one= (GameObject)lay .children.elementAt(i);
          if (!one.skipLayout) {
            if (one instanceof LayoutContainer) {
              ((LayoutContainer)one).measureChildren();
            }
            w = lay .getPreferredWidth(one, 0);
            h = lay .getPreferredHeight(one, w, 0);
            one.setBounds(x, y, w, h);
            x+=w+lay .layoutParams[1];
            maxHeight = Math.max(maxHeight, h);
          }
        }
        if (lay .visible) {
          // Removes the trailing gap added after the last child. The row's extent is then its
          // width plus the right padding, and its tallest child plus the top and bottom padding.
          int lineW = x-layoutParams[1];
          lay .setExtent(lineW+lay .data[11], maxHeight+lay .data[10]+lay .data[12]);
          lay .setMinimum(lineW-lay .data[9], maxHeight-lay .data[10]);
        }
        break;
      case 2:
        lay = this;
        cnt = lay .children.size();
        x = lay .data[9];
        y = lay .data[10];
        w = h = 0;
        maxHeight = 0;
        int maxW = 0;
        lay .firstVisible = -1;
        lay .lastVisible = -1;
        boolean overflow = false;
        int firstNref = 0;

        for (int i = 0; i < cnt; i++) {
          one = (GameObject)lay .children.elementAt(i);
          // Every child starts unfixed, so overflow marking from an earlier pass never survives.
          one.setFixed(false);
          if (!one.skipLayout) {
            if (one instanceof LayoutContainer) {
              LayoutContainer container = (LayoutContainer) one;
              container.measureChildren();
            }
            w = lay .getPreferredWidth(one, 0);
            h = lay .getPreferredHeight(one, w, 0);
            one.setBounds(x, y, w, h);
            // Once a child overflows, overflow stays true. Every later child is then marked fixed
            // without being tested.
            if (firstNref == 0) {
              if (!lay .vertical) {
                if ((y +h) + lay .data[12] > lay .data[15])overflow = true;
              } else {
                // A vertical container tests the child's top plus data[16] against the limit
                // data[15]. Otherwise the child's bottom plus the bottom padding is tested.
                if (y +one.data[16] > lay .data[15])overflow = true;
              }
            }
            
            if (overflow) ((GameObject)lay .children.elementAt(i)).setFixed(true);
            if (overflow && firstNref == 0) {
              if (lay .firstVisible == -1) {
                lay .firstVisible = 0;
              }
              if (lay .lastVisible == -1) {
                lay .lastVisible = i -1;
              }
              // Example with top padding 0, gap 5, limit 50 and three children 20 high: tops fall
              // at 0, 25 and 50. The third ends at 70, so firstNref is 50 and lastVisible is 1.
              firstNref = y; //Top of the first child that does not fit
            }
            y+=h+lay .layoutParams[2];
            maxW = Math.max(maxW, w);
          }
        }
        if (lay .firstVisible == -1)lay .firstVisible = 0;
        if (lay .lastVisible == -1)lay .lastVisible = cnt -1;
       
        // contentHeight holds the full content height, meaning the last bottom plus the bottom padding.
        lay .contentHeight = (y - lay .layoutParams[2]) + lay .data[12];

        if (firstNref > 0) {
          lay .hasOverflow = true;
          // scrollRange is the height of the content that does not fit. In the example above, the
          // final y is 75, so scrollRange is 75 - 50 = 25. The scroll bar's range takes this value as
          // the maximum scroll.
          lay .scrollRange = y-firstNref;
          if (lay .scrollBar != null) lay .scrollBar.range = lay .scrollRange;
          // The container is sized only up to the first child that does not fit, not to the whole
          // content.
          y = firstNref;
        }  else {
          lay .hasOverflow = false;
        }
       
        if (lay .visible) {
          h = y-lay .layoutParams[2];
          w = maxW+lay .data[9]+lay .data[11];
          // The width is kept between the minimum data[14] and the maximum data[13], and the
          // height is kept under the limit data[15].
          if (w < lay .data[14]) w=lay .data[14];
          else if (w > lay .data[13]) w= lay .data[13];
          if (h + lay .data[12] > lay .data[15]) h = lay .data[15] -lay .data[12];
          // setExtent is serialized on one lock shared by all containers.
          synchronized (layoutLock) {
            lay .setExtent(w, h+lay .data[12]);
          }
          lay .setMinimum(maxW-lay .data[9], h-lay .data[10]);
        }
        break;
      case 17:
        layoutBorderChildren();
        break;
      case 16:
        layoutGridCells();
        break;
      case 8:
        lay = this;
        x = data[9];
        y = lay .data[10];
        w = lay .data[5] -lay .data[9] -lay .data[11];
        h = lay .data[6] -lay .data[10] -lay .data[12];
        // Counts how many cells fit with a gap after each but the last. For example, width 100,
        // cell 20 and gap 4 give (100+4)/24 = 4.
        int rows = (w+lay .layoutParams[1]) / (lay .layoutParams[4]+lay .layoutParams[1]);
        int cols = (h+lay .layoutParams[2]) / (lay .layoutParams[5]+lay .layoutParams[2]);
        lay .layoutGrid(x, y, w, h, lay .layoutParams[4],lay .layoutParams[5], cols, rows);
        break;
      case 4:
        lay = this;
        if (lay .layoutParams[4] > 0 && lay .layoutParams[5] > 0) {
          x = lay .data[9];
          y = lay .data[10];
          w = lay .data[5] -lay .data[9] -lay .data[11];
          h = lay .data[6] -lay .data[10] -lay .data[12];
          // Passes cell sizes derived from the inner area, using layoutParams[5] for the width and
          // layoutParams[4] for the height, with the configured sizes as the counts.
          lay .layoutGrid(x, y, w, h, (w+lay .layoutParams[1])/lay .layoutParams[5] -lay .layoutParams[1], (h+lay .layoutParams[2])/lay .layoutParams[4] -lay .layoutParams[2], lay .layoutParams[4],lay .layoutParams[5]);
        }
        break;
    }
  }

  /**
   * Returns the preferred width of an item, capped at avail when avail is positive
   */
  private int getPreferredWidth(GameObject one, int avail) {
    int w = 0;
    if (one.data[24] != 0) {
      synchronized (owner.vm) {
        w = owner.vm.callFunction(one.data[24], new int[]{one.data[33], one.data[13]});
      }
    } else {
      w = one.data[14] + one.data[9] + one.data[11];
    }
    if (w > avail && avail > 0) w = avail;
    return w;
  }

  /**
   * Works like getPreferredWidth but for height. A script in data[25] receives data[33], the width
   * chosen for the child and data[15].
   */
  private int getPreferredHeight(GameObject one, int w, int avail) {
    int h = 0;
    if (one.data[25] != 0) {
      synchronized (owner.vm) {
        h = owner.vm.callFunction(one.data[25], new int[]{one.data[33], w, one.data[15]});
      }
    } else {
      h = one.data[16] + one.data[10] + one.data[12];
    }
    if (h > avail && avail > 0) h = avail;
    return h;
  }

  /**
   * Layout a grid with the same size for each visible grid cell.
   * Children beyond rows * cols are marked fixed and counted as overflow
   */
  private void layoutGrid(int x, int y, int w, int h, int cellWidth, int cellHeight, int rows, int cols) {
    int spaceW;
    int spaceH;
    // Centers the grid in the area. For example, width 100, four columns of 20 and a gap of 4 use
    // 96, so the grid starts 2 further right. Each cell then gets half a gap on each side.
    int startX = x + (w - ((cellWidth + layoutParams[1]) * cols)) / 2;
    int startY = y + (h - ((cellHeight + layoutParams[2]) * rows)) / 2;
    int realRows = 0;
    int cellX, cellY, item = 0;
    GameObject cell;
    int cnt = children.size();
    // realRows is the number of rows actually filled, rounded up. For example, 7 children in 3
    // columns fill 3 rows.
    realRows = cnt / cols;
    if (cnt % cols > 0) realRows++;
    for (int i = 0; i < realRows; i++) {
      for (int j = 0; j < cols; j++) {
        item = (i *cols) + j;
        if (item > cnt -1) break;
        cellX = startX + j * (cellWidth + layoutParams[1]) + layoutParams[1] / 2;
        cellY = startY + i * (cellHeight + layoutParams[2]) + layoutParams[2] / 2;
        cell = (GameObject)children.elementAt(item);
        spaceW = cellWidth;
        spaceH = cellHeight;
        // A child whose visible flag is set is stretched to the cell. Other children keep their
        // own size and are centered in the cell.
        if (cell.visible) cell.setBounds(cellX, cellY, spaceW, spaceH);
        else cell.setBounds(cellX + ((spaceW - cell.data[5]) / 2), cellY + ((spaceH - cell.data[6]) / 2), cell.data[5], cell.data[6]);
      }
    }
    int visible = rows *cols;
    cnt = children.size();
    if (visible < cnt) {
      hasOverflow = true;
      // The scroll range is the rows that do not fit times the row pitch (cell height plus gap).
      scrollRange = ((realRows - rows)) * (cellHeight + layoutParams[2]);
      if (scrollBar != null) scrollBar.range = scrollRange;
      firstVisible = 0;
      lastVisible = visible -1;
      // Children past rows * cols are fixed, and the first rows * cols, in view again, are not.
      for (int i = 0; i < cnt; i++) ((GameObject)children.elementAt(i)).setFixed(i >= visible);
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
    int rows = w / layoutParams[5];
    int cols = h / layoutParams[4];
    int rowWidth = rows * layoutParams[5];
    // Spreads the leftover width onto the rightmost cells. For example, inner width 103 with unit
    // 10 gives 10 units and rowWidth 100, so diff is 4. diff is the remainder 3 plus 1.
    int diff = (w % rows) + 1;
    int itemX, itemY, itemW, itemH;
    int cnt = children.size();
    for (int i = 0; i < cnt; i++) {
      cell = (GameObject)children.elementAt(i);
      if (cell.gridCell !=null) {
        itemW = (cell.gridCell[2] * rows) - cell.gridCell[6] - cell.gridCell[7];
        itemH = (cell.gridCell[3] * cols) - cell.gridCell[4] - cell.gridCell[5];
        itemX = x + (cell.gridCell[0] * rows) + cell.gridCell[6];
        itemY = y + (cell.gridCell[1] * cols) + cell.gridCell[4];
        // Only a cell whose span reaches exactly the last unit gets the extra width.
        if ((cell.gridCell[0] + cell.gridCell[2]) * rows == rowWidth) itemW += diff;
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
    GameObject out;
    int x, y, w, h;
    x = data[9];
    y = data[10];
    w = data[5] -data[9] -data[11];
    h = data[6] -data[10] -data[12];
    GameObject n = findById(0);
    GameObject s = findById(1);
    GameObject e = findById(3);
    GameObject ww = findById(2);
    GameObject c = findById(4);
    int dir = 0;
    int edgeW, edgeH;
    edgeH = h;
    if (n !=null) {
      n.data[5] = w;
      if (n instanceof LayoutContainer) {
        LayoutContainer lay = (LayoutContainer)n;
        lay.measureChildren();
      }
      // North takes the full inner width and its preferred height. The remaining area then starts
      // below it plus gap layoutParams[1].
      n.setBounds(x, y, w, getPreferredHeight(n, w, h));
      y += n.data[6] +layoutParams[1];
      h-=n.data[6] +layoutParams[1];
      edgeH = h;
    }
    if (s !=null) {
      s.data[5] = w;
      if (s instanceof LayoutContainer) {
        LayoutContainer lay = (LayoutContainer)s;
        lay.measureChildren();
      }
      edgeH = getPreferredHeight(s, w, h);
      // South is anchored to the bottom padding, and gap layoutParams[2] is taken from the
      // remaining height.
      s.setBounds(x, data[6] -edgeH -data[12], w, edgeH);
      h-=s.data[6] +layoutParams[2];
      edgeH = h;
    }
    if (ww !=null) {
      if (ww instanceof LayoutContainer) {
        LayoutContainer lay = (LayoutContainer)ww;
        lay.measureChildren();
      }
      edgeW = getPreferredWidth(ww, w);
      // A side edge uses its own preferred height only when no height is left. Otherwise it fills
      // the remaining height.
      if (edgeH == 0) edgeH = getPreferredHeight(ww, edgeW, h);
      ww.setBounds(x, y, edgeW, edgeH);
      x += ww.data[5]+layoutParams[3];
      w-=ww.data[5]+layoutParams[3];
      edgeH = h;
    }
    if (e !=null) {
      if (e instanceof LayoutContainer) {
        LayoutContainer lay = (LayoutContainer)e;
        lay.measureChildren();
      }
      edgeW = getPreferredWidth(e, w);
      if (edgeH == 0) edgeH = getPreferredHeight(e, edgeW, h);
      e.setBounds(data[5]-edgeW-data[11], y, edgeW, edgeH);
      w-=e.data[5]+layoutParams[4];
    }
    if (c !=null) {
      // Center gets its bounds before measuring, so that its children measure against the final
      // area. It gets them again afterwards because measuring a flexible container can resize it.
      c.setBounds(x, y, w, h);
      if (c instanceof LayoutContainer) {
        LayoutContainer lay = (LayoutContainer)c;
        lay.measureChildren();
      }
      c.setBounds(x, y, w, h);
    }
    // When the sides consume the whole width, the minimum width becomes the wider of the north and
    // south widths and the sum of the west, east and center widths plus both gaps.
    if (w == 0) {//set minW
      int mw = 0;
      int wn = 0;
      if (n != null) mw = n.data[5];
      if (s != null && mw < s.data[5]) mw = s.data[5];
      wn = layoutParams[3] + layoutParams[4];
      if (ww != null) wn+=ww.data[5];
      if (e != null) wn+=e.data[5];
      if (c != null) wn+=c.data[5];
      if (mw < wn)mw = wn;
      data[14] = mw;
    }
    // When no height is left, the minimum height becomes the tallest middle item plus both
    // vertical gaps plus the north and south heights.
    if (h == 0) {//set minH
      int mh = 0;
      int hn;
      if (ww != null) mh = ww.data[6];
      if (e != null && mh < e.data[6]) mh = e.data[6];
      if (c != null && mh < c.data[6]) mh = c.data[6];
      hn = mh +(layoutParams[1] +layoutParams[2]);
      if (n != null) hn+=n.data[6];
      if (s != null) hn+=s.data[6];
      data[16] = hn;
    }
  }
}
