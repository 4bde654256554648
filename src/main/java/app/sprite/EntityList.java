/*
 * Keeps scene nodes in a doubly linked list ordered by compareDepth and runs their drawing and
 * updating each frame. Nodes added here get their world and list set, and removal clears both.
 * While the list holds one node, last stays null, so the update walks fall back to first when last
 * is null. Updates walk from the back, drop inactive nodes on the way and return the first hovered
 * node met, which is the latest drawn and therefore the topmost.
 */
package app.sprite;

import app.ui.RenderCanvas;

final class EntityList
{
	private SceneNode first;

	private SceneNode last;

	private int size;

	private SceneContext owner;

	private int mode;

	public EntityList(SceneContext owner, int mode)
	{
		super();
		this.owner = owner;
		this.mode = mode;
	}

	/**
	 * A new node goes before the first node that sorts after it, so nodes of equal depth keep
	 * insertion order; if none sorts after it, it is appended at the tail.
	 */
	public final void add(SceneNode entity)
	{
		if (first != null)
		{
			SceneNode iter = first;
			SceneNode before = null;
			while (iter != null)
			{
				if (entity.compareDepth(iter) < 0)
				{
					before = iter;
					break;
				}
				iter = iter.next;
			}
			if (before != null)
			{
				insertBefore(entity, before);
			}
			else
			{
				if (last != null)
				{
					last.next = entity;
					entity.prev = last;
				}
				else
				{
					// With a single node last is null, so the second node hangs off first and
					// becomes last.
					entity.prev = first;
					first.next = entity;
				}
				last = entity;
			}
		}
		else
		{
			first = entity;
		}
		entity.world = owner;
		entity.list = this;
		size++;
	}

	public final void remove(SceneNode entity)
	{
		SceneNode prev = entity.prev;
		SceneNode next = entity.next;
		entity.next = null;
		entity.prev = null;
		if (prev != null)
		{
			prev.next = next;
		}
		if (next != null)
		{
			next.prev = prev;
		}
		if (first == entity)
		{
			first = next;
		}
		else if (last == entity)
		{
			last = prev;
		}
		// Keeps the one-node rule: when one node or none is left, last is cleared.
		if (first == last)
		{
			last = null;
		}
		entity.world = null;
		entity.list = null;
		size--;
	}

	public final void draw(RenderCanvas target)
	{
		SceneNode entity = first;
		// Mode 1 draws in two passes, nodes whose getRows is 1 before those whose getRows is 2, so
		// the second group paints on top. Nodes with any other row value are not drawn in this
		// mode.
		if (mode == 1)
		{
			while (entity != null)
			{
				if (entity.getRows() == 1)
				{
					entity.draw(target);
				}
				entity = entity.next;
			}
			entity = first;
			while (entity != null)
			{
				if (entity.getRows() == 2)
				{
					entity.draw(target);
				}
				entity = entity.next;
			}
		}
		else
		{
			while (entity != null)
			{
				entity.draw(target);
				entity = entity.next;
			}
		}
	}

	public final void drawOverlay(RenderCanvas target)
	{
		for (SceneNode entity = first; entity != null; entity = entity.next)
		{
			entity.drawOverlay(target);
		}
	}

	public final SceneNode updateAndFindHovered(long time)
	{
		SceneNode cur = last;
		SceneNode hit = null;

		// Mode 1 updates layers above 1 before layer 1, so when nodes from both overlap the mouse,
		// the higher-layer node is returned. Nodes with layer 0 or below are neither updated nor
		// removed here.
		if (mode == 1)
		{
			if (cur == null)
			{
				cur = first;
			}
			while (cur != null)
			{
				if (cur.getLayer() > 1)
				{
					if (cur.isActive())
					{
						cur.update(time);
						if (cur.isHovered() && hit == null)
						{
							hit = cur;
						}
						cur = cur.prev;
					}
					else
					{
						// prev is read before remove, because remove clears the node's links.
						SceneNode prev = cur.prev;
						remove(cur);
						cur = prev;
					}
				}
				else
				{
					cur = cur.prev;
				}
			}
			cur = last;
			if (cur == null)
			{
				cur = first;
			}
			while (cur != null)
			{
				if (cur.getLayer() == 1)
				{
					if (cur.isActive())
					{
						cur.update(time);
						if (cur.isHovered() && hit == null)
						{
							hit = cur;
						}
						cur = cur.prev;
					}
					else
					{
						SceneNode prev = cur.prev;
						remove(cur);
						cur = prev;
					}
				}
				else
				{
					cur = cur.prev;
				}
			}
		}
		else
		{
			if (cur == null)
			{
				cur = first;
			}
			while (cur != null)
			{
				if (cur.isActive())
				{
					cur.update(time);
					if (cur.isHovered() && hit == null)
					{
						hit = cur;
					}
					cur = cur.prev;
				}
				else
				{
					SceneNode prev = cur.prev;
					remove(cur);
					cur = prev;
				}
			}
		}
		return hit;
	}

	final void insertAfter(SceneNode node, SceneNode ref)
	{
		node.next = ref.next;
		node.prev = ref;
		ref.next = node;
		if (node.next != null)
		{
			node.next.prev = node;
		}
		else
		{
			last = node;
		}
		node.world = owner;
		node.list = this;
	}

	final void insertBefore(SceneNode node, SceneNode ref)
	{
		node.prev = ref.prev;
		node.next = ref;
		ref.prev = node;
		if (node.prev != null)
		{
			node.prev.next = node;
		}
		else
		{
			first = node;
		}
		// When ref was the only node, last was null, so ref becomes last and both ends are now
		// set.
		if (last == null)
		{
			last = ref;
		}
		node.world = owner;
		node.list = this;
	}
}
