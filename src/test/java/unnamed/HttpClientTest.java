package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** How a request URL's query is encoded before it is sent. */
public class HttpClientTest {

    @Test
    public void aValueKeepsEverythingAfterItsFirstEqualsSign() throws Exception {
        assertEquals("http://novel-api.example/app?token=YWJjZA%3D%3D&q=a+b",
                HttpClient.encodeUrl("http://novel-api.example/app?token=YWJjZA==&q=a b", "UTF-8"));
    }
}
