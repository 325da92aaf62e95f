import javax.microedition.lcdui.Graphics;

public final class LayerStack {

    public Panel[] layers = new Panel[4];
    public int layerCount = 0;

    // layer that receives key input
    public Panel focusLayer;

    // add layer, grow array by 4 when full
    public final void addLayer(Panel layer) {
        // Grows by 4 slots at a time, keeping the existing layers in order.
        if (this.layerCount == this.layers.length) {
            Panel[] newArr = new Panel[this.layerCount + 4];
            System.arraycopy(this.layers, 0, newArr, 0, this.layerCount);
            this.layers = newArr;
        }

        this.layers[this.layerCount++] = layer;
    }

    // paint all expanded layers in index order (lower index = further back)
    public final void paintLayers(Graphics g) {
        // Lower index is painted first and appears behind. Collapsed layers are skipped.
        int i = 0;
        while (i < this.layerCount) {
            if (this.layers[i].expanded) {
                this.layers[i].paint(g);
            }
            i++;
        }
    }

    // forward key to currently focused layer
    public final void dispatchKey(int key) {
        // Keys are dropped when no layer has focus.
        if (this.focusLayer != null) {
            this.focusLayer.handleKey(key);
        }
    }
}
