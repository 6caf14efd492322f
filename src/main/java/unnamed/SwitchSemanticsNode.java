package unnamed;

public final class SwitchSemanticsNode extends t50 {
    public boolean checked;
    public d51 onCheckedChange;
    public final bo1 semanticsAction;

    public SwitchSemanticsNode(boolean checked, i52 interaction, boolean enabled, gy2 role, d51 onCheckedChange) {
        // The superclass gets a vo holding the initial checked value and callback. Later writes to
        // these fields do not update it.
        super(interaction, null, enabled, null, role, new vo(2, onCheckedChange, checked));
        this.checked = checked;
        this.onCheckedChange = onCheckedChange;
        this.semanticsAction = new bo1(29, this);
    }

    @Override
    public final void I0(i53 config) {
        ln3 state;
        if (this.checked) {
            state = ln3.On;
        } else {
            state = ln3.Off;
        }
        // Writes On or Off under r53.B, depending on the current checked field.
        u53 property = r53.B;
        gp1[] properties = t53.a;
        gp1 propertyRef = properties[22];
        property.getClass();
        config.b(property, state);
    }
}
