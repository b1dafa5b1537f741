/*
 * Holds one record cell's content, link, link type and record id, initialised empty or zero.
 */
package dorsano.layers;

public class RecordValue
{
    public Object content;
    public String link;
    public String linkType;
    public long recordId;
    
    public RecordValue()
    {
        content = "";
        link = "";
        linkType = "";
        recordId = 0;
    }
}
