package app.model;

import java.util.List;

// Read by gson from Module.getJsonData(), e.g. {"feedIds":[1,2]}.
public class FeedGroupData {
    public List<Long> feedIds;
}
