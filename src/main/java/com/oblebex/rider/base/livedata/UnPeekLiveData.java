package com.oblebex.rider.base.livedata;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.HashMap;
import java.util.Map;

/**
 * A LiveData that does not replay: an observer gets only the values set after it started observing. Null values
 * are dropped unless the builder allowed them.
 */
public class UnPeekLiveData<T> extends MutableLiveData<T> {
  private boolean allowNullValue;
  private int version;
  private final Map<Observer<? super T>, Observer<T>> wrappers = new HashMap<>();

  private Observer<T> wrap(Observer<? super T> observer) {
    final int start = version;
    Observer<T> wrapper = value -> {
      if (version > start) {
        observer.onChanged(value);
      }
    };
    wrappers.put(observer, wrapper);
    return wrapper;
  }

  @Override
  public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
    super.observe(owner, wrap(observer));
  }

  @Override
  public void observeForever(@NonNull Observer<? super T> observer) {
    super.observeForever(wrap(observer));
  }

  @Override
  public void removeObserver(@NonNull Observer<? super T> observer) {
    Observer<T> wrapper = wrappers.remove(observer);
    super.removeObserver(wrapper != null ? wrapper : observer);
  }

  @Override
  public void setValue(T value) {
    if (value == null && !allowNullValue) {
      return;
    }
    version++;
    super.setValue(value);
  }

  @Override
  public void postValue(T value) {
    if (value == null && !allowNullValue) {
      return;
    }
    super.postValue(value);
  }

  public static class Builder<T> {
    private boolean allowNullValue;

    public Builder<T> setAllowNullValue(boolean allowNullValue) {
      this.allowNullValue = allowNullValue;
      return this;
    }

    public UnPeekLiveData<T> create() {
      UnPeekLiveData<T> liveData = new UnPeekLiveData<>();
      liveData.allowNullValue = allowNullValue;
      return liveData;
    }
  }
}
