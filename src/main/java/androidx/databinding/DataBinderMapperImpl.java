package androidx.databinding;

/**
 * The app's root mapper, as the data-binding build step generates it: the app module's mapper, which
 * brings in the mappers of the libraries it uses.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new cz.ixvofen.babyfeed.DataBinderMapperImpl());
    }
}
