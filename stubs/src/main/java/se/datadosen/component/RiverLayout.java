package se.datadosen.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the RiverLayout layout manager, which no registry serves; written from the IDE's
 * calls (new RiverLayout(), add(String constraints, Component)). Components flow left to right in
 * rows. Constraint words: "br" starts a new row, "p" a new row after a larger gap, "tab" moves to
 * the next tab stop (shared by all rows, so what follows lines up in a column), "left" and
 * "right" align the row, "hfill" stretches the component over the row's free width, "vfill"
 * gives its row the container's free height (or takes it back when short), "vtop" puts the
 * component at the top of its row (others are centred). A component added without constraints
 * continues the current row.
 */
public class RiverLayout implements LayoutManager, Serializable {

	private static final long serialVersionUID = 1L;

	private static final int HGAP = 5;
	private static final int VGAP = 5;

	private final Map<Component, List<String>> constraints = new HashMap<Component, List<String>>();

	public void addLayoutComponent(String name, Component comp) {
		constraints.put(comp, Arrays.asList((name == null ? "" : name.trim()).split("\\s+")));
	}

	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	private boolean has(Component comp, String word) {
		List<String> words = constraints.get(comp);
		return words != null && words.contains(word);
	}

	/** One row: its components, the gap above it, its alignment and size. */
	private static class Row {
		List<Component> comps = new ArrayList<Component>();
		int gap, width, height;
		boolean right, vfill;
	}

	private List<Row> rows(Container parent) {
		List<Row> rows = new ArrayList<Row>();
		Row row = new Row();
		rows.add(row);
		for (Component comp : parent.getComponents()) {
			if (!comp.isVisible())
				continue;
			if ((has(comp, "br") || has(comp, "p")) && !row.comps.isEmpty()) {
				row = new Row();
				row.gap = has(comp, "p") ? 2 * VGAP : VGAP;
				rows.add(row);
			}
			if (has(comp, "right"))
				row.right = true;
			if (has(comp, "left"))
				row.right = false;
			row.vfill |= has(comp, "vfill");
			row.height = Math.max(row.height, comp.getPreferredSize().height);
			row.comps.add(comp);
		}
		return rows;
	}

	/** The tab stops, as x offsets from the left inset: each column is as wide as its widest cell. */
	private List<Integer> tabStops(List<Row> rows) {
		List<Integer> stops = new ArrayList<Integer>();
		for (int column = 0;; column++) {
			int start = column == 0 ? 0 : stops.get(column - 1);
			int end = -1;
			for (Row row : rows) {
				int tab = 0;
				int x = 0;
				for (int i = 0; i < row.comps.size(); i++) {
					Component comp = row.comps.get(i);
					if (has(comp, "tab") && i > 0) {
						if (tab == column)
							end = Math.max(end, start + x);
						tab++;
						x = 0;
					}
					if (tab == column)
						x += (x > 0 ? HGAP : 0) + comp.getPreferredSize().width;
				}
			}
			if (end < 0)
				return stops;
			stops.add(end + HGAP);
		}
	}

	/** Places the row's components from the left at their preferred widths; returns the x positions. */
	private int[] place(Row row, List<Integer> stops) {
		int[] xs = new int[row.comps.size()];
		int x = 0;
		int tab = 0;
		for (int i = 0; i < xs.length; i++) {
			Component comp = row.comps.get(i);
			if (has(comp, "tab") && i > 0 && tab < stops.size())
				x = Math.max(x + HGAP, stops.get(tab++));
			else if (i > 0)
				x += HGAP;
			xs[i] = x;
			x += comp.getPreferredSize().width;
		}
		row.width = x;
		return xs;
	}

	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			List<Row> rows = rows(parent);
			List<Integer> stops = tabStops(rows);
			int width = 0;
			int height = 0;
			for (Row row : rows) {
				place(row, stops);
				width = Math.max(width, row.width);
				height += row.gap + row.height;
			}
			Insets insets = parent.getInsets();
			return new Dimension(width + insets.left + insets.right + 2 * HGAP,
					height + insets.top + insets.bottom + 2 * VGAP);
		}
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			int left = insets.left + HGAP;
			int available = parent.getWidth() - left - insets.right - HGAP;
			List<Row> rows = rows(parent);
			List<Integer> stops = tabStops(rows);

			int height = 0;
			int vfills = 0;
			for (Row row : rows) {
				height += row.gap + row.height;
				if (row.vfill)
					vfills++;
			}
			int freeHeight = parent.getHeight() - insets.top - insets.bottom - 2 * VGAP - height;

			int y = insets.top + VGAP;
			for (Row row : rows) {
				if (row.vfill)
					row.height = Math.max(0, row.height + freeHeight / vfills);
				y += row.gap;
				int[] xs = place(row, stops);
				int hfills = 0;
				for (Component comp : row.comps)
					if (has(comp, "hfill"))
						hfills++;
				int free = available - row.width;
				int shift = hfills == 0 && row.right && free > 0 ? free : 0;
				int extra = 0;
				for (int i = 0; i < xs.length; i++) {
					Component comp = row.comps.get(i);
					Dimension size = comp.getPreferredSize();
					int width = size.width;
					if (hfills > 0 && has(comp, "hfill"))
						width = Math.max(comp.getMinimumSize().width, width + free / hfills);
					int h = has(comp, "vfill") ? row.height : Math.min(size.height, row.height);
					int top = has(comp, "vtop") || has(comp, "vfill") ? 0 : (row.height - h) / 2;
					comp.setBounds(left + shift + extra + xs[i], y + top, width, h);
					extra += width - size.width;
				}
				y += row.height;
			}
		}
	}
}
