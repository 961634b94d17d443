// Stand-in for the mix-SDK host's pay interface, which the host calls on the channel plug-in.
package com.fast.mixsdk.interfaces;

import com.fast.mixsdk.model.pay.FastPayParams;

public interface IPay {
  void pay(FastPayParams data);
}
