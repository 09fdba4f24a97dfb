/*
 * Calls an activity makes into its current page: back presses, ads, servers.
 */
package com.v4v.base.Interface;

import com.v4v.base.modal.Server;

import java.util.List;

public interface frg_communication {
    boolean AllowBackBttPress();

    void ReloadAdv();

    void UpdateServerList(List<Server> _loadedServerList);
}
