package app.jaltalia;

/** The owner of a list of WeightedResolveInfo entries. */
final class AppListModel {
}
