package collection;

import java.util.HashMap;

/** The map BillingManager keeps its instances in, by id. */
public class InstanceMap<K, V> extends HashMap<K, V> {
}
