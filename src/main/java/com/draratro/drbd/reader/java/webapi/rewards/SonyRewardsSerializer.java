/*
 * Builds rewards data from parser callbacks. For each element name, createInstance returns the
 * serializer that handles it: this object for the root, anonymous leaf serializers that store text
 * into the header fields, or a new EntrySerializer for each entry element. Each EntrySerializer is
 * appended to entries. Names not listed get null. toXML writes the same fields back out as a
 * simple document.
 */
package com.draratro.drbd.reader.java.webapi.rewards;

import com.draratro.drbd.java.serialize.BranchSerializer;
import com.draratro.drbd.java.serialize.LeafSerializer;
import com.draratro.drbd.java.serialize.Serializer;
import com.draratro.drbd.java.util.TimeUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

public class SonyRewardsSerializer extends BranchSerializer {

	public Date updatedTime;
	public String name;
	public String unit;
	public String totalPoints;
	
	/**
	 * Handles the children of one entry element, so its points go to this entry's points rather
	 * than the top-level totalPoints.
	 */
	public class EntrySerializer extends BranchSerializer {
		public Date validityTime;
		public String points;
		
		@Override
		public Serializer createInstance(String localName, SortedMap<String, String> attributes) {
			Serializer ser = null;
			// An unparseable date leaves validityTime null, the same as a missing element.
			if ("validity".equals(localName)) {
				ser = new LeafSerializer() {
					public void serialize(String value) {
						try {
							validityTime = TimeUtil.parseIsoDate(value);
						} catch (ParseException pe) {
							// An unparseable date leaves the field unset.
						}
					}
				};
			} else if ("points".equals(localName)) {
				ser = new LeafSerializer() {
					public void serialize(String value) {
						points = value;
					}
				};
			}
	
			return ser;
		}
	}

	@Override
	public Serializer createInstance(String localName, SortedMap<String, String> attributes) {
		Serializer ser = null;
		// Returning this for the root sends its children back through this same method.
		if ("pointsTotalRewards".equals(localName))
		{
			ser = this;
		} else if ("updated".equals(localName)) {
			ser = new LeafSerializer() {
				public void serialize(String value) {
					try {
						updatedTime = TimeUtil.parseIsoDate(value);
					} catch (ParseException pe) {
						// An unparseable date leaves the field unset.
					}
				}
			};
		} else if ("name".equals(localName)) {
			ser = new LeafSerializer() {
				public void serialize(String value) {
					name = value;
				}
			};
		} else if ("unit".equals(localName)) {
			ser = new LeafSerializer() {
				public void serialize(String value) {
					unit = value;
				}
			};
		} else if ("points".equals(localName)) {
			// Top-level points fill totalPoints; points nested in an entry are matched by
			// EntrySerializer instead.
			ser = new LeafSerializer() {
				public void serialize(String value) {
					totalPoints = value;
				}
			};
		} else if ("entry".equals(localName)) {
			// Entries are appended in document order, which fixes the index used by get().
			EntrySerializer entry = new EntrySerializer();
			entries.add(entry);
			ser = entry;
		}

		return ser;
	}

	/**
	 * Null fields produce empty elements, for example a null name gives "<name></name>", and dates
	 * use the ISO format that parsing reads.
	 */
	public String toXML() {
		final String BR =  "\n";
		
		StringBuilder buf = new StringBuilder();
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + BR);
		buf.append("<pointsTotalRewards>" + BR);

		buf.append("\t<updated>" + (updatedTime != null ? TimeUtil.formatIsoDate(updatedTime) : "") + "</updated>" + BR);
		buf.append("\t<name>" + (name == null ? "" : name) + "</name>" + BR);
		buf.append("\t<unit>" + (unit == null ? "" : unit) + "</unit>" + BR);
		buf.append("\t<points>" + (totalPoints == null ? "" : totalPoints ) + "</points>" + BR);

		for (int i = 0; i < entries.size(); i++) {
			EntrySerializer entry = (EntrySerializer)(entries.get(i));
			buf.append("\t<entry>" + BR);
			buf.append("\t\t<validity>" + (entry.validityTime != null ? TimeUtil.formatIsoDate(entry.validityTime) : "") + "</validity>" + BR);
			buf.append("\t\t<points>" + (entry.points == null ? "" : entry.points ) + "</points>" + BR);
			buf.append("\t</entry>" + BR);
		}
		buf.append("</pointsTotalRewards>" + BR);
		
		return buf.toString();
	}

	/**
	 * Raw list holding only EntrySerializer instances, appended by createInstance during parsing.
	 */
	public final ArrayList entries = new ArrayList();
}
