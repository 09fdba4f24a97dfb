package com.v4v.core;

interface IOpenVPNServiceInternal {
    boolean stopVPN(boolean replaceConnection);
}
