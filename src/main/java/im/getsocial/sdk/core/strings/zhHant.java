/*
 * Supplies Traditional Chinese text for the SDK's user-facing labels, messages and placeholders.
 * The constructor runs the LanguageStrings constructor first, then assigns a translated value to
 * each field it names. Any field not assigned here keeps whatever value the superclass gave it.
 */
package im.getsocial.sdk.core.strings;

public class zhHant extends LanguageStrings {
    public zhHant() {
        // Java runs the superclass constructor before these assignments, so each value written
        // below replaces the superclass default rather than being overwritten by it.
        super();
        PostButton = "發佈";
        ConnectionLostTitle = "連接丟失";
        ConnectionLostMessage = "啊哦！似乎您的網絡連接已丟失。請重新連接。";
        NoInternetConnection = "無網絡連接";
        LeaveButton = "離開";
        CopyContentTitle = "訊息選項";
        PullDownToRefresh = "下拉來刷新";
        PullUpToLoadMore = "上拉來載入更多";
        ReleaseToRefresh = "釋放來刷新";
        ReleaseToLoadMore = "釋放來載入更多";
        ErrorAlertMessage = "出現了問題。請重試！";
        InviteFriends = "邀請朋友";
        NoFriendsPlaceholderTitle = "與朋友聯繫";
        NoFriendsPlaceholderMessage = "獲得完整的社交體驗，邀請朋友";
        TimestampJustNow = "剛剛";
        // %1.0f expects a floating-point argument and prints it with no decimals. Under
        // java.util.Formatter's half-up rounding, 2.6 gives "3 秒". Passing an Integer to
        // String.format with this pattern would throw IllegalFormatConversionException.
        TimestampSeconds = "%1.0f 秒";
        TimestampMinutes = "%1.0f分";
        TimestampHours = "%1.0f小時";
        TimestampDays = "%1.0f天 ";
        TimestampWeeks = "%1.0f週";
        TimestampYesterday = "昨天";
        ActivityTitle = "活動";
        ActivityPostPlaceholder = "近來怎樣";
        ActivityAllNoActivitiesPlaceholderTitle = "無活動";
        ActivityAllNoActivitiesPlaceholderMessage = "這里尚無活動。你為什麽不開始做些什麽呢？";
        // %d needs an integral argument, so 3 gives "3 新活動". The one-item entry on the next line
        // uses the same text.
        ActivityMoreActivityButton = "%d 新活動";
        ActivityOneMoreActivityButton = "%d 新活動";
        ViewCommentsLink = "評論";
        ViewCommentLink = "評論";
        CommentsTitle = "評論";
        CommentsPostPlaceholder = "留下評論";
        CommentsMoreCommentsButton = "查看更早的評論";
        LikesTitle = "%d 贊";
        ViewLikesLink = "贊";
        ViewLikeLink = "贊";
        ProfileSendChatMessageButton = "開始聊天";
        NotificationTitle = "通知";
        // The bracketed name token and the double asterisks stay as literal text in this class,
        // and nothing here fills them in.
        NotificationCommentedOnActivity = "**[OTHER_USER_DISPLAY_NAME]** 評論了你的活動，回點什麽吧...";
        NotificationLikedActivity = "**[OTHER_USER_DISPLAY_NAME]** 贊了你的活動，天啊！";
        NotificationLikedComment = "**[OTHER_USER_DISPLAY_NAME]** 贊了你的評論，干得漂亮。";
        NotificationFollowUser = "**[OTHER_USER_DISPLAY_NAME]** 正在關注你，你太受歡迎了！";
        NotificationPlaceholderTitle = "沒有通知？";
        NotificationPlaceholderMessage = "目前還沒有人贊或者評論你的活動。所以，快點行動起來，做點什麽吧！";
        NotificationPlaceholderButton = "發佈活動";
        ChatListTitle = "聊";
        ChatListPlaceholderTitle = "哈羅！";
        ChatListPlaceholderMessage = "你沒有任何聊天。繼續，參與社交！";
        ChatListInviteFriendsPlaceholderMessage = "邀請朋友開始聊天";
        ChatInputFieldPlaceholder = "說點什麽吧！";
        ChatListBlockUser = "阻止";
        ChatViewTimestampYesterday = "昨天";
        ChatViewMessageFailure = "無法提交你的訊息。請以後重試。";
        ChatLogInFailure = "聊天目前不可用";
        ChatListCreateGroup = "創建新組";
        GroupChatCreateNoFollowingsAlertMessage = "你需要關注一些用戶以創建一個組聊天";
        GroupChatRemoveUser = "刪除";
        GroupChatAddParticipants = "添加參與者";
        GroupNameHint = "輸入組名";
        CreateGroupTitle = "創建組";
        EditGroupTitle = "編輯組";
        GroupChatNoName = "請輸入一個組名";
        GroupChatNoParticipants = "一個組需要至少有2名參與者";
        ChatUploadImageFail = "發送失敗。點擊重試。";
        ChatListImageText = "圖片";
        ChatMessageUpdateGame = "你的朋友需要更新應用以聊天。";
        ChatMessageUpdateYou = "更新應用開始聊天！";
        NewChatToolTip = "開始聊天！";
        // [APP_NAME] and [APP_INVITE_URL] are kept as literal tokens, and the email subject below
        // reuses [APP_NAME].
        InviteByMessageMessage = "在 [APP_NAME] 上加入我，太棒了！[APP_INVITE_URL]";
        InviteByEmailSubject = "在 [APP_NAME]上加入了";
        PresenceOnline = "線上";
        PresenceOffline = "當前離線";
    }
}
