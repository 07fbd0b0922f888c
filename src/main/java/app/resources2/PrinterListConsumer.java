/*
 * Adapts a PrinterActivity.ListCallback to the Consumer interface. accept casts its argument to
 * List and passes it, together with the stored callback, to the static ListCallback.onList, so a
 * non-List argument throws ClassCastException. andThen delegates to Consumer$_CC's default
 * implementation.
 */
package app.resources2;

import com.torrofen.printhand.PrinterActivity;

import j$.util.function.Consumer$_CC;

import java.util.List;
import java.util.function.Consumer;

public final class PrinterListConsumer implements Consumer {
	
	public final PrinterActivity.ListCallback printerActivityRef;
	
	public PrinterListConsumer(PrinterActivity.ListCallback printerActivityRef) {
		this.printerActivityRef = printerActivityRef;
	}

	@Override
	public final void accept(Object localObject) {
		PrinterActivity.ListCallback.onList(this.printerActivityRef, (List) localObject);
	}

	public Consumer andThen(Consumer consumer) {
		return Consumer$_CC.$default$andThen(this, consumer);
	}
	
}
