// Stand-in for the mix-SDK host's HTTP response listener.
package com.fast.listener;

public interface ResponseListener {
  void onResponse(String body);

  void onFailure(String message);
}
