/*
 * Identifies one map tile by service URL, level, row and column. Equality and hashing use all four
 * values, so keys built separately match when used in hash-based collections. The key sends no
 * request parameters and is not a POST request.
 */
package com.esri.core.internal.attachment;

import com.esri.core.internal.tasks.TaskParameters;

import java.util.Map;

public final class TileKey extends TaskParameters{
	private static final long serialVersionUID = 1L;
	public int level;
	public int column;
	public int row;

	/**
	 * The arguments come in the order level, row, column, which differs from the field declaration
	 * order.
	 */
	public TileKey(String url, int level_, int row_, int column_) {
		this.level = level_;
		this.column = column_;
		this.row = row_;
		this.url = url;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + row;
		result = prime * result + level;
		result = prime * result + column;
		// A null URL adds 0 to the hash, which matches equals treating two null URLs as equal.
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact-class check means only another TileKey can be equal.
		if (getClass() != obj.getClass())
			return false;
		TileKey other = (TileKey) obj;
		if (row != other.row)
			return false;
		if (level != other.level)
			return false;
		if (column != other.column)
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}

	@Override
	public final Map<String, String> getRequestParams() {
		return null;
	}

	@Override
	public final boolean isPostRequest() {
		return false;
	}
}
