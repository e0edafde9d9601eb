package pl.garnetra.system.modul;

/** Zastępuje Function aby nie zmuszać do obsługi wyjątków */
@FunctionalInterface
interface CheckedFunction<T,R> {
	R apply(T t) throws Exception;
}
