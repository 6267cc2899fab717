/*
 * Runs EditorLinee.salvaLinea on its own thread once start is called.
 */
package com.cymelia.editorlinee;

class ThreadSalvataggio extends Thread {
	EditorLinee editorLinee;
	
	public ThreadSalvataggio(EditorLinee editorLinee) {
		this.editorLinee = editorLinee;
	}

	@Override
	public void run() {
		editorLinee.salvaLinea();
	}

}
