/*
 * Holds every interface text as a public mutable field, and the constructor fills them all with
 * English defaults. Localisation creates a language subclass by reflection through its no-argument
 * constructor. That subclass runs this constructor first and then overwrites only the fields it
 * translates, so any field it skips stays English. Several values are format patterns or carry
 * bracketed tokens that are substituted elsewhere before display.
 */
package im.getsocial.sdk.core.strings;

/**
 * English UI texts, also the defaults for every language table. A language subclass (named after
 * its tag with the hyphen dropped, e.g. zhHant) calls super() and overwrites the fields it translates.
 */
public class LanguageStrings {
    /**
     * The fields are public and non-final, so any code can replace a text at run time.
     * getLanguageStrings keeps handing out the same instance while the language is unchanged, so
     * such a change is seen by every later caller until the language switches.
     */
    public String PostButton, ConnectionLostTitle, ConnectionLostMessage, NoInternetConnection, LeaveButton,
            CopyContentTitle, PullDownToRefresh, PullUpToLoadMore, ReleaseToRefresh, ReleaseToLoadMore,
            OkButton, ErrorAlertMessageTitle, ErrorAlertMessage, InviteFriends, NoFriendsPlaceholderTitle,
            NoFriendsPlaceholderMessage, TimestampJustNow, TimestampSeconds, TimestampMinutes, TimestampHours,
            TimestampDays, TimestampWeeks, TimestampYesterday, ActivityTitle, ActivityPostPlaceholder,
            ActivityAllNoActivitiesPlaceholderTitle, ActivityAllNoActivitiesPlaceholderMessage,
            ActivityMoreActivityButton, ActivityOneMoreActivityButton, ViewCommentsLink, ViewCommentLink,
            CommentsTitle, CommentsPostPlaceholder, CommentsMoreCommentsButton, LikesTitle, ViewLikesLink,
            ViewLikeLink, ProfileSendChatMessageButton, NotificationTitle, NotificationCommentedOnActivity,
            NotificationLikedActivity, NotificationLikedComment, NotificationFollowUser,
            NotificationPlaceholderTitle, NotificationPlaceholderMessage, NotificationPlaceholderButton,
            ChatListTitle, ChatListPlaceholderTitle, ChatListPlaceholderMessage,
            ChatListInviteFriendsPlaceholderMessage, ChatInputFieldPlaceholder, ChatListBlockUser,
            ChatViewTimestampYesterday, ChatViewMessageFailure, ChatLogInFailure, ChatListCreateGroup,
            GroupChatCreateNoFollowingsAlertMessage, GroupChatRemoveUser, GroupChatAddParticipants, GroupNameHint,
            CreateGroupTitle, EditGroupTitle, GroupChatNoName, GroupChatNoParticipants, ChatUploadImageFail,
            ChatListImageText, ChatMessageUpdateGame, ChatMessageUpdateYou, NewChatToolTip, InviteByMessageMessage,
            InviteByEmailSubject, PresenceOnline, PresenceOffline, FollowingTitle, FollowersTitle, FollowButton,
            UnfollowButton;

    /**
     * Every field is assigned here. A field added to the declaration but not assigned here would
     * stay null in every language table that does not set it.
     */
    public LanguageStrings() {
        PostButton = "Post";
        ConnectionLostTitle = "Connection lost";
        ConnectionLostMessage = "Oops! Your network connection seems to be gone. Please reconnect.";
        NoInternetConnection = "No internet connection";
        LeaveButton = "Leave";
        CopyContentTitle = "Message options";
        PullDownToRefresh = "Pull down to refresh";
        PullUpToLoadMore = "Pull up to load more";
        ReleaseToRefresh = "Release to refresh";
        ReleaseToLoadMore = "Release to load more";
        OkButton = "OK";
        ErrorAlertMessageTitle = "Error";
        ErrorAlertMessage = "Something went wrong. Please try again!";
        InviteFriends = "Invite friends";
        NoFriendsPlaceholderTitle = "Connect with friends";
        NoFriendsPlaceholderMessage = "Invite your friends to get the full social experience";
        TimestampJustNow = "just now";
        // %1.0f takes a float and prints it without decimals.
        TimestampSeconds = "%1.0fs";
        // Every unit uses the same float pattern. For example, 42.0f with TimestampMinutes prints
        // "42m", and 42.6f rounds to "43m".
        TimestampMinutes = "%1.0fm";
        TimestampHours = "%1.0fh";
        TimestampDays = "%1.0fd";
        TimestampWeeks = "%1.0fw";
        // A fixed word, not a pattern, so no argument is used.
        TimestampYesterday = "Yesterday";
        ActivityTitle = "Activities";
        ActivityPostPlaceholder = "What's up?";
        ActivityAllNoActivitiesPlaceholderTitle = "No activities";
        ActivityAllNoActivitiesPlaceholderMessage = "Nothing has been posted here yet. Why not start something?";
        // These %d patterns need an integer argument, and passing a float or double throws
        // IllegalFormatConversionException. The caller picks one of the two by count: 1 gives "1
        // new activity" and 5 gives "5 new activities".
        ActivityMoreActivityButton = "%d new activities";
        ActivityOneMoreActivityButton = "%d new activity";
        // The link texts come in plural and singular pairs, like the button pair above.
        ViewCommentsLink = "Comments";
        ViewCommentLink = "Comment";
        CommentsTitle = "Comments";
        CommentsPostPlaceholder = "Leave a comment";
        CommentsMoreCommentsButton = "View earlier comments";
        // Takes the like count as its only integer argument, so 12 gives "12 Likes".
        LikesTitle = "%d Likes";
        ViewLikesLink = "Likes";
        ViewLikeLink = "Like";
        ProfileSendChatMessageButton = "Start chat";
        NotificationTitle = "Notifications";
        // The **[OTHER_USER_DISPLAY_NAME]** token is required; it is replaced by the user's name.
        NotificationCommentedOnActivity = "**[OTHER_USER_DISPLAY_NAME]** commented on your activity. Reply to them...";
        NotificationLikedActivity = "**[OTHER_USER_DISPLAY_NAME]** liked your activity. Nice!";
        NotificationLikedComment = "**[OTHER_USER_DISPLAY_NAME]** liked your comment. Well done.";
        NotificationFollowUser = "**[OTHER_USER_DISPLAY_NAME]** is following you. You're popular!";
        NotificationPlaceholderTitle = "No notifications?";
        NotificationPlaceholderMessage = "Nobody has liked or commented on your activities yet. So go ahead and post something!";
        NotificationPlaceholderButton = "Post an activity";
        ChatListTitle = "Chats";
        ChatListPlaceholderTitle = "Hello!";
        ChatListPlaceholderMessage = "You don't have any chats yet. Go on, be social!";
        ChatListInviteFriendsPlaceholderMessage = "Invite friends to start chatting";
        ChatInputFieldPlaceholder = "Say something!";
        ChatListBlockUser = "Block";
        // This field is separate from TimestampYesterday, so a language table can word the chat
        // view and the other views differently.
        ChatViewTimestampYesterday = "Yesterday";
        ChatViewMessageFailure = "Your message could not be sent. Please try again later.";
        ChatLogInFailure = "Chat is unavailable right now";
        ChatListCreateGroup = "Create new group";
        GroupChatCreateNoFollowingsAlertMessage = "You need to follow some users to create a group chat";
        GroupChatRemoveUser = "Remove";
        GroupChatAddParticipants = "Add participants";
        GroupNameHint = "Enter group name";
        CreateGroupTitle = "Create group";
        EditGroupTitle = "Edit group";
        GroupChatNoName = "Please enter a group name";
        // The 2 is part of the text, not a format argument, so no count is substituted into this
        // message.
        GroupChatNoParticipants = "A group needs at least 2 participants";
        ChatUploadImageFail = "Sending failed. Tap to retry.";
        ChatListImageText = "Image";
        ChatMessageUpdateGame = "Your friend needs to update the app to chat.";
        ChatMessageUpdateYou = "Update the app to start chatting!";
        NewChatToolTip = "Start a chat!";
        // Bracketed tokens are replaced by InviteBuilder.
        InviteByMessageMessage = "Join me on [APP_NAME], it's great! [APP_INVITE_URL]";
        // The subject carries only [APP_NAME], so the referral link reaches an email invite only
        // through the message text.
        InviteByEmailSubject = "Join me on [APP_NAME]";
        // The presence and follow labels are plain words with no tokens or patterns.
        PresenceOnline = "Online";
        PresenceOffline = "Offline";
        FollowingTitle = "Following";
        FollowersTitle = "Followers";
        FollowButton = "Follow";
        UnfollowButton = "Unfollow";
    }
}
