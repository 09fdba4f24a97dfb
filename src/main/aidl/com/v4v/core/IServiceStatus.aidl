package com.v4v.core;

interface IServiceStatus {
    void setCachedPassword(in String uuid, int type, String password);
}
