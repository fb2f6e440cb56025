package com.CalviTia.Wrappers;

import static org.junit.Assert.assertEquals;

import com.CalviTia.Entities.Content;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentWrapperTest {

    @Test
    public void readsServerContentAndNullOwner() throws Exception {
        JSONObject json = new JSONObject()
                .put("ContentId", 42).put("ContentName", " Notes ").put("Description", "d")
                .put("ImageURL", "").put("KeyWords", "").put("ApplicationType", "pdf")
                .put("Orientation", 0).put("CurrentVersion", 3).put("Fullscreen", true)
                .put("Width", 10).put("Height", 20).put("EntryPoint", "").put("CategoryId", 1)
                .put("ForceDownload", false).put("Price", "0").put("Rating", "0").put("NoOfRates", "0")
                .put("Animation_Id", 7).put("Content_TimeStamp", 123456789012L)
                .put("Content_Owner", JSONObject.NULL).put("Content_Permission", 2)
                .put("LabelName", "Math").put("isUserFavorite", true).put("UserName", "t1")
                .put("Size", 2048L).put("SpaceContentId", 9);

        Content content = ContentWrapper.wrapContent(json);

        assertEquals("42", content.getServerContentID());
        assertEquals("Notes", content.getName());
        assertEquals("0", content.getContentOwner());
        assertEquals("2", content.getContentPermission());
        assertEquals("123456789012", content.getContentTimeStamp());
        assertEquals("9", content.getSpaceContentID());
    }
}
