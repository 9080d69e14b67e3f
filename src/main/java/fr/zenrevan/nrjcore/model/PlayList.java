/*
 * Playlist model whose identity and ordering both come from its Integer id: compareTo sorts by
 * ascending id, and equals matches any PlayList with an equal id.
 */
package fr.zenrevan.nrjcore.model;

import java.util.Date;
import java.util.List;

public class PlayList implements Comparable<PlayList>{
		public Integer id;
		public Date last_update;
		public List<MetaData> items;
		
		public PlayList() {}
		public PlayList(int id) {
			this.id = id;
		}
		public int compareTo(PlayList another) {
			return this.id.compareTo(another.id);
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof PlayList) {
				return id.equals(((PlayList)o).id);
			} else {
				return super.equals(o);
			}
		}
	}
