/*
 * Holds a list of BannerXmlEntry objects and serializes them into a feed document, which
 * saveToFile writes through FileUtils; BannerFromStore uses it to store the parsed entries, with
 * their local image paths, in the temp directory.
 */
package com.draratro.drbd.reader.widget.readerstore.bannerfactory;

import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.reader.widget.readerstore.utils.FileUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class BannerXml	{
       
    public final List entries;
    
    public BannerXml(List<BannerXmlEntry> entries) {
            this.entries = entries;
    }          
            
    public void saveToFile(String fileName) throws FileNotFoundException, IOException {
            final String xml = toXml();
            Log.d("BannerXml", "saveToFile: " + fileName);
			FileUtils.save(xml, fileName);
	}                
            
    public String toXml() {
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append('\n');
            sb.append("<feed>").append('\n');
            // Each entry's own toXml is appended unchanged between the feed tags, so an empty list
            // yields only the header and an empty feed element.
            for (Iterator it = entries.iterator(); it.hasNext();) {
                BannerXmlEntry entry = (BannerXmlEntry)it.next();
                sb.append(entry.toXml());
            }
            sb.append("</feed>");
            return sb.toString();
            
    }
    
}
