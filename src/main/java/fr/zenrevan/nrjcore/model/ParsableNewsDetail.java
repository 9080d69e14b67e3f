/*
 * Fills a full news article record, including body content and a large picture, from one DOM
 * element. All fields are read in one try block in a fixed order: id, date, theme, title, summary,
 * content, picture, large picture, site link. The first field that fails stops the rest, which
 * leaves later fields null or 0 on a fresh object, and only a stack trace is printed. getPubDate
 * and toString then read whatever was set.
 */
package fr.zenrevan.nrjcore.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import redshift.tools.ParsableObject;

public class ParsableNewsDetail extends ParsableObject {
	private static final String		LOG_TAG		= ParsableNewsDetail.class.getName();
	
	public int						id;
	public String 					theme;
	public String					title;
	public Date						pubDate;
	public String					picture;
	public String					pictureBig;
	public String					sumup;
	public String					content;
	public String					sitelink;

	DateFormat						formatter			= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	DateFormat						finalFormatter	= new SimpleDateFormat("dd/MM/yyyy");

	@Override
	public void parse(Node n) {
			try {
				Element e = (Element) n;

				String idString = e.getAttribute("id");
				this.id = Integer.parseInt(idString);
				
				String pubDateString = e.getAttribute("pubdate");
				this.pubDate = this.formatter.parse(pubDateString);
				
				Node themeNode = e.getElementsByTagName("theme").item(0).getChildNodes().item(0);
				this.theme = themeNode.getNodeValue();
				
				Node titleNode = e.getElementsByTagName("title").item(0).getChildNodes().item(0);
				this.title = titleNode.getNodeValue();
				
				Node sumupNode = e.getElementsByTagName("sumup").item(0).getChildNodes().item(0);
				this.sumup = sumupNode.getNodeValue();
				
				// Only the first child node is taken, so content split into several nodes, such as
				// text followed by CDATA, keeps just the first piece.
				Node contentNode = e.getElementsByTagName("content").item(0).getChildNodes().item(0);
				this.content = contentNode.getNodeValue();
				
				// The picture must be assigned before the large picture, because the large
				// picture's fallback reads this.picture.
				Node pictureNode = e.getElementsByTagName("picture").item(0).getChildNodes().item(0);
				this.picture = pictureNode.getNodeValue();
				
				// If the picturebig element is absent, item(0) is null, and the resulting
				// exception skips sitelink as well.
				Node pictureBigNode = e.getElementsByTagName("picturebig").item(0).getChildNodes().item(0);
				// An empty picturebig element falls back to the regular picture
				this.pictureBig = pictureBigNode != null ? pictureBigNode.getNodeValue() : this.picture;
				
				Node sitelinkNode = e.getElementsByTagName("sitelink").item(0).getChildNodes().item(0);
				this.sitelink = sitelinkNode.getNodeValue();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	
	public String getPubDate() {		
		// This formats as day/month/year. pubDate is null if parse stopped at or before the date,
		// and formatting then throws.
		return finalFormatter.format(pubDate);	
	}

	public String toString() {
		String s = "null";
		try {
			HashMap map = new HashMap();
			map.put("id", String.valueOf(this.id));
			map.put("pubdate", this.pubDate != null ? this.pubDate.toString() : "null");
			map.put("theme", this.theme != null ? this.theme : "null");
			map.put("title", this.title != null ? this.title : "null");
			map.put("picture", this.picture != null ? this.picture : "null");
			map.put("sumup", this.sumup != null ? this.sumup : "null");
			map.put("theme", this.theme != null ? this.theme : "null");
			map.put("content", this.content != null ? this.content : "null");
			map.put("sitelink", this.sitelink != null ? this.sitelink : "null");

			s = map.toString();
		} catch (Exception e) {
		}
		return s;
	}

}
