/*
 * Wraps SimplePool so acquire and release each run under one private lock, letting a single pool
 * be shared between threads.
 */
package app.pool;

import androidx.core.util.Pools.SimplePool;
import kotlin.jvm.internal.Intrinsics;

public class SynchronizedPool extends SimplePool {
   private final Object lock;

   public SynchronizedPool(int maxPoolSize) {
      super(maxPoolSize);
      this.lock = new Object();
   }

   /**
    * Rejects a null instance before locking; otherwise the result is SimplePool's own, false when
    * the pool is already full.
    */
   public boolean release(Object instance) {
      Intrinsics.checkNotNullParameter(instance, "instance");
      boolean released;
      synchronized(this.lock) {
         released = super.release(instance);
      }

      return released;
   }

   public Object acquire() {
      Object instance;
      synchronized(this.lock) {
         instance = super.acquire();
      }

      return instance;
   }
}
