/*
 * Stands in for the Android system in tests, sharing one Application with the code under test.
 * Broadcasts are caught by one local receiver and appended to a shared list. Services are built
 * through Robolectric controllers. runUntil keeps starting whatever services the code asked for
 * and draining the main looper until a condition holds. Each test makes one Host, drives it with
 * start and runUntil, and must call close afterwards.
 */
package com.quadazo.abulqaremabdulqader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part in the tests: builds and starts each service that the code starts, runs
 * the main looper, and records the local broadcasts of the given actions.
 */
final class Host {
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Copy-on-write lists iterate over a snapshot, so a broadcast added while received is looping
   * cannot break the loop.
   */
  final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
  private final List<ServiceController<?>> services = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
    }
  };

  Host(String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    // A filter with no categories rejects intents that carry one, so DEFAULT is added to let
    // broadcasts sent with that category match too.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  <T extends Service> T start(Class<T> serviceClass, Intent intent) {
    ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create();
    services.add(controller);
    // Start ids count up from 1 in the order services were started through this Host; the flags
    // are 0.
    controller.startCommand(0, services.size());
    return controller.get();
  }

  /**
   * Keeps arrival order and gives an empty list when nothing with that action arrived.
   */
  List<Intent> received(String action) {
    List<Intent> intents = new ArrayList<>();
    for (Intent intent : broadcasts) {
      if (action.equals(intent.getAction())) {
        intents.add(intent);
      }
    }
    return intents;
  }

  /** Runs until done holds, starting each service that was started meanwhile. */
  @SuppressWarnings("unchecked")
  void runUntil(BooleanSupplier done) throws Exception {
    // Allows ten seconds of wall-clock time before failing with "timed out".
    long end = System.currentTimeMillis() + 10_000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      // Drains every service start the code requested since the last pass, building each from the
      // class named in the intent's component.
      for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
        start((Class<Service>) Class.forName(started.getComponent().getClassName()), started);
      }
      shadowOf(Looper.getMainLooper()).idle();
      // Pausing briefly lets any work on other threads progress before the condition is checked
      // again.
      Thread.sleep(5);
    }
  }

  void runUntilReceived(String action) throws Exception {
    runUntil(() -> !received(action).isEmpty());
  }

  /**
   * Destroys services in start order, then unregisters, so a later Host in another test gets none
   * of this one's broadcasts.
   */
  void close() {
    for (ServiceController<?> controller : services) {
      controller.destroy();
    }
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
  }
}
