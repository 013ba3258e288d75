/*
 * Checks which pairs page parameters and batch parameters accept by putting valid and invalid ones
 * and looking at what remains. For page parameters, put drops an empty key, a nine-character key,
 * a key starting with an underscore, an empty or null value and a value over 300 characters. _put
 * accepts an underscore key. For batch parameters, the return value of setBatchParam and
 * unsetBatchParam tells whether the key was accepted.
 */
package jp.co.weltalin.android.yssens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParamMapTest {

    @Test
    public void keysAndValuesAreValidatedForPageParamsAndBatchParams() throws Exception {
        YSSensPageParams p = new YSSensPageParams();
        p.put("pagetype", "preview");
        p.put("pagetyp2x", "nine characters");
        p.put("_ol", "reserved for the SDK");
        p._put("_sn", "the SDK's own path");
        p.put("", "x");
        p.put("empty", "");
        p.put("none", (String) null);
        p.put("count", 42L);
        p.put("max", "v".repeat(300));
        p.put("over", "v".repeat(301));
        JSONObject json = p.toJSONObject();
        Set<String> keys = new TreeSet<>();
        json.keys().forEachRemaining(keys::add);
        // Four of the ten keys survive: "max" shows that 300 characters still pass, while "over"
        // at 301 does not.
        assertEquals("[_sn, count, max, pagetype]", keys.toString());
        assertEquals("42", json.getString("count"));
        assertFalse(YSSensULTUtil.isValidPageParamKey("_R"));
        assertTrue(YSSensULTUtil.isValidPageParamKey("referrer"));

        EventSender sender = EventSender.getInstance();
        assertTrue(sender.setBatchParam("tmpkey", "1"));
        assertFalse(sender.setBatchParam("toolongkey", "1"));
        assertFalse(sender.setBatchParam("_app", "1"));
        assertFalse(sender.setBatchParam("tmpkey", ""));
        // Removing an underscore key is refused just as setting one is.
        assertFalse(sender.unsetBatchParam("_app"));
        assertTrue(sender.unsetBatchParam("tmpkey"));
    }
}
