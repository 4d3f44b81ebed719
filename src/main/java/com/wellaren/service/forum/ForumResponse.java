/*
 * One forum answer: success flag, typed payload and server message.
 */
package com.wellaren.service.forum;

public final class ForumResponse<T> {
    public boolean success;
    public T data;
    public String message;
}
