/*
 * Common base of the server replies. code starts at -1, so a reply whose code is never filled in
 * does not read as success; msg is only shown by toString.
 */
package com.talletia.slfeedback.model;

/**
 * Reply of the feedback server: code 0 means success.
 */
public class BaseResponse {
    private int code = -1;
    private String msg;

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "BaseResponse{code=" + code + ", msg='" + msg + "'}";
    }
}
