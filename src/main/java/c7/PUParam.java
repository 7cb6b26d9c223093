package c7;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters a peer unit logs in and reports with: the form fields posted to /PUIServer, and
 * the producer password its login answer hashes.
 */
public class PUParam
{
    /**
     * Insertion order is kept, so the form body and the report list the fields in the order they
     * were put.
     */
    final Map<String, String> fields = new LinkedHashMap<String, String>();
    private final byte[] producerPwd = new byte[0];

    public byte[] getProducerPwd()
    {
        return producerPwd;
    }

    /**
     * @return the fields as an x-www-form-urlencoded body
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            for (Map.Entry<String, String> e : fields.entrySet())
            {
                if (sb.length() != 0)
                    sb.append('&');
                // Keys go out as they are and only values are URL-encoded: "a b" becomes "a+b".
                sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform supports UTF-8, so this is not reached.
            throw new RuntimeException(e);
        }
        return sb.toString();
    }
}
