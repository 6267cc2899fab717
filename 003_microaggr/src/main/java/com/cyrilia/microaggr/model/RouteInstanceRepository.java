package com.cyrilia.microaggr.model;

/**
 * Store of the route instances that the trains of a model share. The model only carries it
 * along (its copies share the same repository); no train reads from it yet.
 */
public class RouteInstanceRepository {
}
