// Stand-in for the data-binding compiler's generated code (not served as a package): the empty
// component interface the compiler normally generates when no binding adapters need instances.
package androidx.databinding;

public interface DataBindingComponent {
}
