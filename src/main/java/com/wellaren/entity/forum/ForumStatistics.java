/*
 * Filled by ForumSession.getStatistics from the answer's data object, one boxed count per key.
 */
package com.wellaren.entity.forum;

/** The forum's figures; null where the server left one out. */
public final class ForumStatistics {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
