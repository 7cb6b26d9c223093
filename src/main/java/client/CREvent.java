/*
 * Describes one received event: the resource it came from, its ID, time, level and a DOM node
 * holding its description, plus fixed event ID strings and a callback for delivering a fetched
 * event.
 */
package client;

import org.w3c.dom.Node;

public class CREvent
{
    public static final String EVT_ST_ArriveStation = "EVT_ST_ArriveStation";
    public static final String EVT_ST_DepartStation = "EVT_ST_DepartStation";
    public static final String EVT_CUSTOM_CU_REQUST_P2P_TALK = "EVT_CUSTOM_CU_REQUST_P2P_TALK";
    public static final String EVT_CUSTOM_CU_RESPONSE_P2P_TALK = "EVT_CUSTOM_CU_RESPONSE_P2P_TALK";
    
    public enum Level
    {
        Notify,
        Alarm,
        Unkown,
    }
    
    /**
     * Non-static inner class, so each instance belongs to a CREvent; mSrc below creates one per
     * event.
     */
    public class EventSrc
    {
        public String mSrcID;
        public int mSrcIDType;
        public String mResType;
        public String mResIdx;
        public String mResName;
        public String mResDesc;
    }
    
    public EventSrc mSrc = new EventSrc();
    public String mID;
    public int mTime;
    public Level mLevel;
    public Node mDesc;
    
    public static interface EventFetchedCallback
    {
        /**
         * 事件实体获取到时回调
         */
        void onEventFetched(CREvent evt);
    }
}
