/*
 * Maps each client binder token to a ClientRecord holding its process name. register links a death
 * recipient that drops the entry when the binder dies, while find and unregister read and remove
 * entries. Every map access, including the one in the death callback, locks on the map.
 */
package com.multi.appspace.runtime.server.am;

import android.os.IBinder;
import android.os.RemoteException;

import com.multi.appspace.runtime.remote.ClientRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * BinderRegistry是Binder注册表管理器，负责管理虚拟应用进程的Binder连接。
 * 它维护客户端进程与Binder实例的映射关系，支持注册、查找和注销操作，
 * 实现Binder的生命周期管理和死亡回调处理。
 */
public final class BinderRegistry {

  private final Map<IBinder, ClientRecord> records = new HashMap<>();

  final void register(final IBinder binder, String processName) {
    synchronized (records) {
      try {
        // Each call links another recipient, so registering a binder a second time updates the
        // name but also adds a second recipient.
        binder.linkToDeath(new IBinder.DeathRecipient() {
          @Override
          public void binderDied() {
            binder.unlinkToDeath(this, 0);
            synchronized (records) {
              records.remove(binder);
            }
          }
        }, 0);
      } catch (RemoteException e) {
        e.printStackTrace();
        // A binder that is already dead makes linkToDeath throw, so any older entry for it is
        // dropped and nothing is stored.
        records.remove(binder);
        return;
      }
      ClientRecord cr = records.get(binder);
      if (cr == null) {
        records.put(binder, new ClientRecord(processName, binder));
      } else {
        cr.processName = processName;
      }

    }
  }

  final ClientRecord find(IBinder token) {
    synchronized (records) {

      return records.get(token);
    }
  }

  // 删除 ClientRecord
  final void unregister(IBinder token) {
    synchronized (records) {
      records.remove(token);
    }
  }
}
